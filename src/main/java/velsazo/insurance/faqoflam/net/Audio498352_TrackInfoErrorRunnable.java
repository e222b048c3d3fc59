package velsazo.insurance.faqoflam.net;

import android.widget.Toast;

final class Audio498352$19
  implements Runnable
{
  final Audio498352 audio;

  Audio498352$19(Audio498352 paramAudio)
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
