package com.torvevio.mayada.elhanawi.zrikaphone;

final class TrackInfoCallback implements OnlineMetadataTask.Callback {
	final Audio254884 owner;
	final AudioItem track;

	TrackInfoCallback(Audio254884 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		owner.showStreamMetadata(this.track, streamMetadata);
	}

	@Override
	public final void onStatus(String html, int status) {
		// Only a stats page that could not be parsed or fetched keeps the returned HTML on the
		// owner; other statuses leave lastHtml unchanged.
		if (status == OnlineMetadataTask.STATUS_NOT_PARSED || status == OnlineMetadataTask.STATUS_NOT_FETCHED) {
			owner.lastHtml = html;
		}
	}
}
