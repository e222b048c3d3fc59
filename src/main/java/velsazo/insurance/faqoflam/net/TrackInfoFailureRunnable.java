/*
 * Handles a failed track-info fetch by closing the get-track-info dialog and showing a long toast
 * saying the track info could not be obtained.
 */
package velsazo.insurance.faqoflam.net;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio498358 owner;

    TrackInfoFailureRunnable(final Audio498358 audio498358) {
        this.owner = audio498358;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio498358.get_track_info_dialog_id);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
