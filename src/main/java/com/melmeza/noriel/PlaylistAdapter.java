/*
 * Adapts a Playlist to a RecyclerView. The row count and each row's contents are read from the
 * current playlist, and a null playlist shows an empty list. Rows are inflated from a layout the
 * caller chooses. Each holder looks up its two TextViews once and passes clicks and context-menu
 * creation to the listeners, along with the row's current adapter position. setPlaylist swaps the
 * data and forces a full rebind, which also moves the selected highlight to the new current track.
 */
package com.melmeza.noriel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (the row layout holds the TextViews {@code title}
 * and {@code description}). A click on a row goes to the item listener, a long press opens the
 * row's context menu, filled by the menu listener. The current track's row is shown selected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Told when a row is clicked.
     */
    public interface PlaylistItemListener {
        /**
         * @param position the clicked row's position in the playlist
         */
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a row.
     */
    public interface PlaylistMenuListener {
        /**
         * @param menu     the row's context menu
         * @param position the row's position in the playlist
         */
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it may lack either TextView, since binding checks
     * both for null.
     */
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; may be null, and every read below checks for
     * that.
     */
    private Playlist playlist;

    /**
     * @param context      a context to inflate the rows with
     * @param itemListener told of row clicks
     * @param menuListener fills the rows' context menus
     * @param playlist     the tracks to show, or null for none
     * @param rowLayout    the layout of one row
     */
    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
                           PlaylistMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * @return the track at the position, or null when there is no playlist or the position is
     * out of range
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    /**
     * Shows another playlist (or the same one after a change) and redraws all rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // There is no finer change information, so every row is rebound, including the old and new
        // current rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With zero rows the RecyclerView binds nothing, so onBindViewHolder never sees a missing
        // playlist through this path.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent supplies layout params, while attachToRoot false leaves adding the
        // view to the RecyclerView.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // findViewById returns null when the row layout has no such id, so these checks keep the
        // other fields working.
        if (holder.titleView != null) {
            holder.titleView.setText(item != null ? item.title : null);
        }
        if (holder.descriptionView != null) {
            String description = (item != null) ? item.description : null;
            holder.descriptionView.setText(description);
            // A null or empty description collapses the view with GONE so it takes no space; for
            // example, "" is hidden while "Live" is shown.
            holder.descriptionView.setVisibility(description != null && description.length() > 0
                    ? View.VISIBLE : View.GONE);
        }
        // Both flags are set to true or false on every bind, because a recycled view may still
        // carry the highlight from the row it showed before.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setSelected(current);
        holder.itemView.setActivated(current);
    }

    /**
     * One row: its two TextViews, with the click and context menu wired to the listeners.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            // Makes a long press reach onCreateContextMenu.
            itemView.setLongClickable(true);
        }

        @Override
        public void onClick(View view) {
            // The live adapter position is used rather than the bound one because rows may have
            // shifted since binding; NO_POSITION during a pending update means the click is
            // dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemListener != null) {
                itemListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && menuListener != null) {
                menuListener.onCreateItemMenu(menu, position);
            }
        }
    }
}
