/*
 * Runs when a track-info lookup for item ends: it closes progress dialog 3, clears the pending
 * track, fills owner's trackInfo fields from item and the lookup result, then opens dialog 2 over
 * them.
 */
package com.garvalix.anak12345;

/**
 * Shows track info for item once lookup finishes. A null trackInfo still opens the dialog, with
 * artist, album and year left empty.
 */
final class Podcast24644_TrackInfoCallback implements TrackInfoCallback 
	{
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) 
		{
			owner.removeDialog(3); // progress dialog
			owner.clearPendingTrack();
			owner.trackInfoTitle = item.title;
			if(trackInfo != null)
			{
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// Blanked on every result, null or not, so metadata from an earlier track never shows
			// in this dialog.
			owner.trackInfoMetadata = "";
			owner.trackInfoDescription = item.description;
			owner.refreshTrackInfoView();
			// The view is refreshed first so the dialog opens with the new values. This flag is
			// then set before showDialog(2).
			owner.showingTrackInfo = true;
			owner.resetTrackInfoSpinner();
			owner.showDialog(2); // track info dialog
		}

		final Podcast24644 owner;
		final AudioItem item;

		Podcast24644_TrackInfoCallback(
				final Podcast24644 _owner,
				final AudioItem _item)
		{
			owner = _owner;
			item = _item;
		}
	}
