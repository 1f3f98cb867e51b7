/*
 * Extends PlaylistAdapterBase's row binding by filling two optional TextViews in each row: a date
 * and a status line. The date comes from the item's pubDate through DateParser and DateUtils. The
 * status combines the CacheIndex entry for the item's uri with the playlist's own playback state
 * for its current index, then appends the stored position formatted by FormatUtils. setCacheIndex
 * swaps the source and redraws every row.
 */
package com.garvalix.anak12345;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode rows of a podcast screen's list: the rows of PlaylistAdapterBase, with the episode's
 * date relative to now and its state in the download cache (queued, downloading, downloaded,
 * playing ... and the stored playback position).
 */
public class EpisodeListAdapter extends PlaylistAdapterBase {

    /**
     * Told of a tap on an episode row.
     */
    public interface OnEpisodeClickListener extends OnPlaylistItemListener {
    }

    /**
     * Fills the context menu of a long-pressed episode row.
     */
    public interface OnContextMenuCreateListener extends OnPlaylistChangeListener {
    }

    /**
     * May be null; rows then show only the playlist's playback state, with no download state or
     * stored position.
     */
    private CacheIndex cacheIndex;

    public EpisodeListAdapter(Context context, OnEpisodeClickListener clickListener,
            OnContextMenuCreateListener contextMenuListener, Playlist playlist, CacheIndex cacheIndex,
            int rowLayoutId) {
        super(context, clickListener, contextMenuListener, playlist, rowLayoutId);
        this.cacheIndex = cacheIndex;
    }

    /**
     * Sets where the rows read the download state from; null shows no state. Redraws every row.
     */
    public void setCacheIndex(CacheIndex cacheIndex) {
        this.cacheIndex = cacheIndex;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // The base binding runs first, so the date and status are set on top of the shared row
        // fields.
        super.onBindViewHolder(holder, position);
        AudioItem item = getItem(position);
        // A null item leaves the row as the base class bound it.
        if (item == null) {
            return;
        }

        TextView dateView = (TextView) holder.itemView.findViewById(R.id.date_text);
        // A row layout without a date_text view is allowed; that row simply shows no date.
        if (dateView != null) {
            String dateText = getDateText(item.pubDate);
            dateView.setText(dateText);
            // GONE rather than INVISIBLE, so an empty date takes no space in the row.
            dateView.setVisibility(dateText.length() > 0 ? View.VISIBLE : View.GONE);
        }
        TextView statusView = (TextView) holder.itemView.findViewById(R.id.status_text);
        if (statusView != null) {
            String statusText = getStatusText(item, position);
            statusView.setText(statusText);
            statusView.setVisibility(statusText.length() > 0 ? View.VISIBLE : View.GONE);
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
        // The text is computed at bind time, so it stays as it was until the row is rebound.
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
            // All three lookups key on item.uri; a uri without an entry yields NONE, false and -1.
            state = cacheIndex.getStatus(item.uri);
            downloaded = cacheIndex.isCached(item.uri);
            storedPosition = cacheIndex.getIndex(item.uri);
        }

        // The playlist's state fills in only when the cache has no state for this row, so a cache
        // state such as DOWNLOADING wins over Playing.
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
        // A cached episode in STOPPED therefore shows the DOWNLOADED text instead of nothing.
        if (text.length() == 0 && downloaded) {
            text = CacheItem.CacheState.DOWNLOADED.getDisplayText(context);
        }
        // Only positions above 0 count, so -1 (none) and 0 (the start) add nothing. PAUSED with
        // 90000 gives the paused text, " · ", then 90000 formatted by FormatUtils.
        if (storedPosition > 0) {
            text = (text.length() > 0) ? text + " · " + FormatUtils.formatTime(storedPosition)
                    : FormatUtils.formatTime(storedPosition);
        }
        return text;
    }
}
