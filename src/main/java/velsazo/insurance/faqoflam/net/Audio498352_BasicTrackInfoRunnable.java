/*
 * Runnable that shows Audio498352's track-info dialog built from the AudioItem's title and
 * description alone. It removes the loading dialog, clears infoTask and pendingItem, and sets the
 * artist, album, year and Shoutcast fields to empty strings.
 */
package velsazo.insurance.faqoflam.net;

final class Audio498352_BasicTrackInfoRunnable
  implements Runnable
{
  final Audio498352 audio;
  final AudioItem item;

  Audio498352_BasicTrackInfoRunnable(Audio498352 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio498352.DIALOG_LOADING_TRACK_INFO);
    this.audio.infoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Scroll is reset to 0, so the dialog opens at the top of its text.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio498352.DIALOG_TRACK_INFO);
  }
}
