/*
 * Runnable that fills Audio498346's track-info fields from the AudioItem alone, setting artist,
 * album, year and Shoutcast text to empty strings, then removes dialog 3 and shows dialog 2.
 */
package velsazo.insurance.faqoflam.net;

final class Audio498346_BasicTrackInfoRunnable
  implements Runnable
{
  final Audio498346 audio;
  final AudioItem item;

  Audio498346_BasicTrackInfoRunnable(Audio498346 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Both are cleared before the dialog opens, so a later request does not see this one as still
    // pending.
    this.audio.pendingTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Reset to 0 so the dialog opens scrolled to the top.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
