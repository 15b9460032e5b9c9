package com.torvevio.mayada.elhanawi.zrikaphone;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio254884 owner;

	TrackInfoErrorRunnable(Audio254884 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes the progress dialog and reports the failure in a long toast.
		owner.removeDialog(Audio254884.TRACK_INFO_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
