package com.torvevio.mayada.elhanawi.zrikaphone;

final class TrackInfoLoadListener implements OnTrackInfoListener {
	final Audio254884 owner;
	final AudioItem track;

	TrackInfoLoadListener(Audio254884 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio254884.TRACK_INFO_PROGRESS);
		owner.beforeTrackInfoShown();
		owner.trackTitle = track.title;
		// A null result clears artist, album and year, so values from an earlier track never show.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		// All fields must be set before onTrackInfoChanged and showDialog(TRACK_INFO) read them.
		owner.onTrackInfoChanged();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio254884.TRACK_INFO);
	}
}
