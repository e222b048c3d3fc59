/*
 * Callback that copies fetched TrackInfo and the AudioItem's title and description into
 * Audio498346's track-info fields, clears the pending task and item, resets the scroll, then
 * removes dialog 3 and shows dialog 2.
 */
package velsazo.insurance.faqoflam.net;

final class Audio498346_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio498346 audio;
  final AudioItem item;

  Audio498346_TrackInfoCallback(Audio498346 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null trackInfo gives empty strings instead of nulls, the same fields the basic runnable
    // produces.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
