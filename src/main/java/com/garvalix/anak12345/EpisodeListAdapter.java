package com.garvalix.anak12345;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode rows of a podcast screen's list. Each row shows the episode's title, its date
 * relative to now, its description and its state in the download cache (queued, downloading,
 * downloaded, playing ... and the stored playback position). A tap on a row goes to the
 * OnEpisodeClickListener and a long press builds the row's context menu through the
 * OnContextMenuCreateListener, both with the row's index in the playlist.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.EpisodeViewHolder> {

    /**
     * Told of a tap on an episode row.
     */
    public interface OnEpisodeClickListener {
        void onEpisodeClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed episode row.
     */
    public interface OnContextMenuCreateListener {
        void onContextMenuCreate(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnEpisodeClickListener clickListener;
    private final OnContextMenuCreateListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;
    private CacheIndex cacheIndex;

    public EpisodeListAdapter(Context context, OnEpisodeClickListener clickListener,
            OnContextMenuCreateListener contextMenuListener, Playlist playlist, CacheIndex cacheIndex,
            int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheIndex = cacheIndex;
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
     * Sets where the rows read the download state from; null shows no state. Redraws every row.
     */
    public void setCacheIndex(CacheIndex cacheIndex) {
        this.cacheIndex = cacheIndex;
        notifyDataSetChanged();
    }

    /**
     * The episode at position, or null when there is no playlist or no such position.
     */
    public AudioItem getItem(int position) {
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
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutId, parent, false);
        return new EpisodeViewHolder(row);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }

        if (holder.titleText != null) {
            holder.titleText.setText(item.title);
        }
        if (holder.dateText != null) {
            String dateText = getDateText(item.pubDate);
            holder.dateText.setText(dateText);
            holder.dateText.setVisibility(dateText.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.descriptionText != null) {
            holder.descriptionText.setText(item.description);
        }
        if (holder.statusText != null) {
            String statusText = getStatusText(item, position);
            holder.statusText.setText(statusText);
            holder.statusText.setVisibility(statusText.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A date that parses is shown relative to now ("3 days ago"), anything else as given.
     */
    private String getDateText(String pubDate) {
        if (pubDate == null || pubDate.length() == 0) {
            return "";
        }
        Date date = DateParser.parse(pubDate);
        if (date == null) {
            return pubDate;
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                .toString();
    }

    /**
     * The episode's state as the cache index has it, e.g. "Downloading…" or "Downloaded", followed
     * by the stored playback position when there is one. Without a cache index only the
     * playlist's own playback state of its current episode is shown.
     */
    private String getStatusText(AudioItem item, int position) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        boolean downloaded = false;
        int storedPosition = -1;
        if (cacheIndex != null) {
            state = cacheIndex.getStatus(item.uri);
            downloaded = cacheIndex.isCached(item.uri);
            storedPosition = cacheIndex.getIndex(item.uri);
        }

        if (state == CacheItem.CacheState.NONE && playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                state = CacheItem.CacheState.PLAYING;
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                state = CacheItem.CacheState.PAUSED;
            }
        }

        // STOPPED and READY say nothing more than a plain row; a downloaded file says so instead.
        String text = (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
                ? "" : state.getDisplayText(context);
        if (text.length() == 0 && downloaded) {
            text = CacheItem.CacheState.DOWNLOADED.getDisplayText(context);
        }
        if (storedPosition > 0) {
            text = (text.length() > 0) ? text + " · " + FormatUtils.formatTime(storedPosition)
                    : FormatUtils.formatTime(storedPosition);
        }
        return text;
    }

    /**
     * One episode row.
     */
    public class EpisodeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView dateText;
        final TextView descriptionText;
        final TextView statusText;

        EpisodeViewHolder(View row) {
            super(row);
            titleText = (TextView) row.findViewById(R.id.title_text);
            dateText = (TextView) row.findViewById(R.id.date_text);
            descriptionText = (TextView) row.findViewById(R.id.description_text);
            statusText = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onEpisodeClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onContextMenuCreate(menu, position);
            }
        }
    }
}
