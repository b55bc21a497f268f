/*
 * Binds a Playlist to a RecyclerView. The row count and rows read through the current playlist,
 * and a null playlist shows no rows. Each RowHolder passes taps and context-menu creation to the
 * screen's listeners with its adapter position, then adds the cache entries for tracks that can be
 * downloaded. setPlaylist() swaps the list and redraws every row.
 */
package com.mivorio.dev130378.app146353;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of the screen's row layout: each row has the track's title and
 * description, and a marker on the current track. A tap on a row and a long press, which opens
 * the row's context menu, are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes the whole list, because the tracks and the row that carries the current marker
        // may both have changed.
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // playlist cannot be null here, since a null playlist gives a count of 0 and no row is
        // bound. INVISIBLE rather than GONE keeps the marker's space, so the row text does not
        // shift when the current track moves.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            current = row.findViewById(R.id.row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION while the row is being removed or the data is pending a
            // layout, and such a tap is ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The screen's listener adds its entries first, so the download entries follow
                // them in the menu.
                menuListener.onCreateContextMenu(menu, position);
                // The screens handle the cache entries (groups 11, 12 and 19) but leave adding them
                // to the list: a remote file can be downloaded, played from the cache, or deleted.
                AudioItem item = getItem(position);
                if (item != null && item.isDownloadable()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }
}
