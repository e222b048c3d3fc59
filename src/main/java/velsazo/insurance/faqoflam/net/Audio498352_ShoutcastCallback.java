/*
 * Receives the result of a ShoutcastMetadataTask for Audio498352. A result is passed, together
 * with the item, to showTrackInfo.
 */
package velsazo.insurance.faqoflam.net;

final class Audio498352_ShoutcastCallback
  implements ShoutcastMetadataTask.ResultCallback
{
  final Audio498352 audio;
  final AudioItem item;

  Audio498352_ShoutcastCallback(Audio498352 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    this.audio.showTrackInfo(this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String html, int responseCode)
  {
    // Network errors and unknown codes return at once. HTTP and bad-answer errors fall out of the
    // switch and store the response HTML in lastBadHtml.
    switch (responseCode)
    {
    case ShoutcastMetadataTask.ERROR_NETWORK:
    default:
      return;
    case ShoutcastMetadataTask.ERROR_HTTP:
    case ShoutcastMetadataTask.ERROR_BAD_ANSWER:
    }
    this.audio.lastBadHtml = html;
  }
}
