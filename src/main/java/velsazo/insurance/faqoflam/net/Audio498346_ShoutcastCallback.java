package velsazo.insurance.faqoflam.net;

/**
 * Callback for a Shoutcast info lookup on one item; results are handed back to the owning
 * Audio498346.
 */
final class Audio498346$16
  implements ShoutcastMetadataTask.ResultCallback
{
  final Audio498346 audio;
  final AudioItem item;

  Audio498346$16(Audio498346 paramAudio, AudioItem paramAudioItem)
  {
    this.audio = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    this.audio.showTrackInfo(this.item, paramShoutcastInfo);
  }

  /**
   * Only codes -1 and -3 keep the returned HTML in lastBadHtml; -2 and any other code are dropped.
   */
  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = paramString;
  }
}
