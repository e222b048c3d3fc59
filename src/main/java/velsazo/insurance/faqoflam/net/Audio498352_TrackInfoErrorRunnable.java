/*
 * Runnable that removes Audio498352's loading dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package velsazo.insurance.faqoflam.net;

import android.widget.Toast;

final class Audio498352_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio498352 audio;

  Audio498352_TrackInfoErrorRunnable(Audio498352 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio498352.DIALOG_LOADING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
