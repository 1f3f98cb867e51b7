/*
 * Opens the track-info dialog without a lookup result: the same steps as
 * Podcast24644_TrackInfoCallback given a null trackInfo, except that resetTrackInfoSpinner runs
 * before the fields are set rather than after the view refresh.
 */
package com.garvalix.anak12345;

/**
 * Fallback that opens the track-info dialog with only the item's title and description, clearing
 * artist, album, year and metadata.
 */
final class Podcast24644_TrackInfoRunnable implements Runnable 
	{
		@Override
		public final void run() 
		{
			owner.removeDialog(3); // progress dialog
			owner.clearPendingTrack();
			owner.resetTrackInfoSpinner();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoMetadata = "";
			owner.trackInfoDescription = item.description;
			owner.refreshTrackInfoView();
			owner.showingTrackInfo = true;
			owner.showDialog(2); // track info dialog
		}

		final Podcast24644 owner;
		final AudioItem item;

		Podcast24644_TrackInfoRunnable(
				final Podcast24644 _owner,
				final AudioItem _item)
		{
			owner = _owner;
			item = _item;
		}
	}
