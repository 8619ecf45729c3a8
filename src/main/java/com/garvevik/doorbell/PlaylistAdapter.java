/*
 * Turns a Playlist into RecyclerView rows that show each sound's title and, for the current sound
 * of the service playing that playlist, whether it is playing or paused. Clicks and long presses
 * are passed on to the two listeners as row indexes. Both listeners may be null, and their events
 * are then dropped. The playlist can be swapped later through setPlaylist.
 */
package com.garvevik.doorbell;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the sounds of a playlist as rows with a title and the playing or paused state; a click
 * selects a sound and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    Playlist playlist;

    PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Every row is redrawn because any row's title or state text may differ in the new playlist.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder is not called.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_row, parent, false);
        // Holders are recycled, so the listeners ask the holder for its position when they fire
        // instead of keeping the position it had when created.
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and the listener gets that value unchanged.
                if (selectedListener != null)
                    selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // registering the listener makes a long press open the context menu
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null)
                    menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = "";
        // A title of null or "" falls back to the name, so a title of "" with the name "bell.mp3"
        // shows "bell.mp3".
        if (item != null)
            title = item.title == null || item.title.isEmpty() ? item.name : item.title;
        holder.title.setText(title);

        // only the current sound of the service playing this playlist shows a state
        AudioService service = AudioService.getPlayerOf(playlist);
        // The state is cleared on every bind, so a recycled row does not keep the text of an
        // earlier row.
        String state = "";
        // With current index 2, only row 2 can show a state, and a stopped service leaves it
        // blank.
        if (service != null && service.getPlaylist().getCurrentIndex() == position) {
            if (service.isPlaying())
                state = context.getString(R.string.row_playing);
            else if (service.isPaused())
                state = context.getString(R.string.row_paused);
        }
        holder.state.setText(state);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            state = itemView.findViewById(R.id.row_state);
        }
    }
}
