/*
 * Item count and row contents are read from the playlist field on every call, so swapping data
 * goes through setPlaylist, which redraws all rows. Each holder turns a tap or long press into an
 * index with getAdapterPosition before calling the matching listener. Boldness comes from the
 * playlist's current index and playbackState at bind time, so a player change shows only after the
 * rows are rebound.
 */
package com.garvalix.anak12345;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track rows of an audio screen's list, and the base of the podcast screens' episode rows.
 * Each row shows the track's title and description; the row of the track the player is on (the
 * playlist's current track while it plays or is paused) shows its title in bold. A tap on a row
 * goes to the OnPlaylistItemListener and a long press builds the row's context menu through the
 * OnPlaylistChangeListener, both with the row's index in the playlist.
 */
public class PlaylistAdapterBase extends RecyclerView.Adapter<PlaylistAdapterBase.TrackViewHolder> {

    /**
     * Told of a tap on a track row.
     */
    public interface OnPlaylistItemListener {
        void onEpisodeClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed track row, whose entries act on that track.
     */
    public interface OnPlaylistChangeListener {
        void onContextMenuCreate(ContextMenu menu, int position);
    }

    final Context context;
    private final OnPlaylistItemListener itemListener;
    private final OnPlaylistChangeListener changeListener;
    /**
     * Inflated for every row; a layout lacking title_text or description_text still works, since
     * findViewById then yields null and binding skips that view.
     */
    private final int rowLayoutId;
    /**
     * May be null: getItemCount is then 0 and getItem returns null for every position.
     */
    Playlist playlist;

    public PlaylistAdapterBase(Context context, OnPlaylistItemListener itemListener,
            OnPlaylistChangeListener changeListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.itemListener = itemListener;
        this.changeListener = changeListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows another playlist (or none) and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is no playlist or no such position.
     */
    public AudioItem getItem(int position) {
        // isValidIndex keeps bad positions away from playlist.getItem, e.g. position 5 of a
        // five-track playlist returns null.
        if (playlist != null && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        View row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        return new TrackViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }

        if (holder.titleText != null) {
            holder.titleText.setText(item.title);
            // Both styles are set explicitly because a recycled row would otherwise keep the bold
            // title of the track it showed before.
            holder.titleText.setTypeface(null, isPlayerOn(position) ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionText != null) {
            String description = item.description;
            holder.descriptionText.setText(description);
            // Null or empty text hides the view with GONE so it takes no space, e.g. "" gives GONE
            // and "Part 1" gives VISIBLE.
            holder.descriptionText.setVisibility(
                    (description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for the playlist's current track while the player plays it, prepares it or holds it
     * paused.
     */
    private boolean isPlayerOn(int position) {
        // playlist is non-null here because onBindViewHolder calls this only after getItem found a
        // track; a null playbackState counts as not playing.
        return playlist.isCurrentIndex(position)
                && playlist.playbackState != null
                && playlist.playbackState != AudioService.PlaybackState.Stopped;
    }

    /**
     * One track row.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView descriptionText;

        TrackViewHolder(View row) {
            super(row);
            titleText = (TextView) row.findViewById(R.id.title_text);
            descriptionText = (TextView) row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at tap time, not saved at bind time, so it follows inserts and removals;
            // NO_POSITION, for a row being removed, is ignored.
            int position = getAdapterPosition();
            if (itemListener != null && position != RecyclerView.NO_POSITION) {
                itemListener.onEpisodeClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Same position rule as onClick; with no listener or no position nothing is added to
            // the menu.
            if (changeListener != null && position != RecyclerView.NO_POSITION) {
                changeListener.onContextMenuCreate(menu, position);
            }
        }
    }
}
