package velsazo.insurance.faqoflam.net;

import android.widget.Toast;

final class Audio498346$19
  implements Runnable
{
  final Audio498346 audio;

  Audio498346$19(Audio498346 paramAudio)
  {
    this.audio = paramAudio;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a long toast saying track info could not be fetched.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
