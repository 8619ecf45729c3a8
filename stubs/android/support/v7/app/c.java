// Stand-in for the app-compat AlertDialog (shrunk name "c"): its builder "a" collects the
// parameters in "Params" and creates a framework android.app.AlertDialog from them.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    private c() {
    }

    /** The builder's parameters; the shrunk names a, l and n are used by calling code. */
    public static class Params {
        public final Context a;
        public int titleId;
        public CharSequence title;
        public CharSequence message;
        public View view;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        public DialogInterface.OnCancelListener cancelListener;

        public Params(Context context) {
            this.a = context;
        }
    }

    /** The alert dialog builder. */
    public static class a {
        public final Params a;

        public a(Context context) {
            this.a = new Params(context);
        }

        /** Sets the title from a string resource. */
        public a a(int titleId) {
            a.titleId = titleId;
            a.title = null;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets a custom content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Sets the positive button, labelled with android.R.string.ok. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveText = a.a.getText(android.R.string.ok);
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog from the parameters set so far. */
        public android.app.AlertDialog a() {
            // Builds a framework AlertDialog; the library's builder returns its own app-compat
            // AlertDialog.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a.a);
            if (a.title != null) {
                builder.setTitle(a.title);
            } else if (a.titleId != 0) {
                builder.setTitle(a.titleId);
            }
            if (a.message != null) {
                builder.setMessage(a.message);
            }
            if (a.view != null) {
                builder.setView(a.view);
            }
            if (a.positiveText != null) {
                builder.setPositiveButton(a.positiveText, a.positiveListener);
            }
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            if (a.cancelListener != null) {
                builder.setOnCancelListener(a.cancelListener);
            }
            return builder.create();
        }
    }
}
