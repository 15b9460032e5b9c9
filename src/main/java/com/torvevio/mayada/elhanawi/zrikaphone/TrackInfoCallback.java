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
	public final void onStatus(String streamUri, int status) {
		// Only a stats page that could not be parsed or fetched keeps the stream URI on the owner;
		// other statuses leave lastBadStreamUri unchanged.
		if (status == OnlineMetadataTask.STATUS_NOT_PARSED || status == OnlineMetadataTask.STATUS_NOT_FETCHED) {
			owner.lastBadStreamUri = streamUri;
		}
	}
}
