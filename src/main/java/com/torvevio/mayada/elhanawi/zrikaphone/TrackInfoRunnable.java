/*
 * Closes the track-info progress dialog and opens the track-info dialog using only the track's own
 * title and description. It clears the owner's artist, album, year and shoutcast fields before
 * onTrackInfoChanged reads them.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

final class TrackInfoRunnable implements Runnable {
	final Audio254884 owner;
	final AudioItem track;

	TrackInfoRunnable(Audio254884 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio254884.TRACK_INFO_PROGRESS);
		owner.beforeTrackInfoShown();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = track.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		owner.onTrackInfoChanged();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio254884.TRACK_INFO);
	}
}
