/*
 * Runs on the owner to close the track-info progress dialog and show a long "unable to get track
 * info" toast.
 */
package velsazo.insurance.faqoflam.net;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio498340 owner;
	
	TrackInfoErrorRunnable(Audio498340 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio498340.get_track_info_dialog_id);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
