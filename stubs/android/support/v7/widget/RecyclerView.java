// Stand-in for the Android Support Library's RecyclerView: a small working version built on
// the framework ListView, whose Adapter binds ViewHolders through BaseAdapter.getView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;

    private boolean hasFixedSize;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The flag is only stored and nothing reads it, unlike the library, where a fixed size lets
     * adapter changes skip a full relayout.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null && this.layoutManager != layoutManager) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    public void setAdapter(Adapter<?> adapter) {
        super.setAdapter(adapter);
    }

    /** Only RecyclerView.Adapter instances (or null) are accepted, so getAdapter can return one. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter != null && !(adapter instanceof Adapter)) {
            throw new IllegalArgumentException("RecyclerView needs a RecyclerView.Adapter");
        }
        super.setAdapter(adapter);
    }

    @Override
    public Adapter<?> getAdapter() {
        return (Adapter<?>) super.getAdapter();
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The position this holder was last bound at, or NO_POSITION. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder = null;
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (VH) convertView.getTag();
            }
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            }
            ((ViewHolder) holder).position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
