/*
 * Receives track info for one item and fills the owner's track-info fields. It clears the pending
 * task and item, resets the scroll position, then closes the progress dialog and opens the info
 * dialog.
 */
package velsazo.insurance.faqoflam.net;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio498340 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio498340 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio498340.get_track_info_dialog_id);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with empty artist, album and year.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// The Shoutcast text is always cleared, since this info comes from the track itself.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(Audio498340.info_dialog_id);
	}
}
