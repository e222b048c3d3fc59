/*
 * Runnable that removes dialog 3 from Audio498346 and shows a long toast saying the track info
 * could not be fetched.
 */
package velsazo.insurance.faqoflam.net;

import android.widget.Toast;

final class Audio498346_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio498346 audio;

  Audio498346_TrackInfoErrorRunnable(Audio498346 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
