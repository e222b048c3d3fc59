package velsazo.insurance.faqoflam.net;

/**
 * Replaces dialog 3 with the track info dialog 2.
 */
final class TrackInfoLoadCallback implements LoadCallback {
	final Audio498340 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio498340 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// Header buttons stay disabled while the track fields are replaced. They are enabled again
		// only after showingTrackInfo is set.
		owner.disableHeaderButtons();
		owner.trackInfoTitle = item.title;
		
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateHeaderButtons();
		owner.showingTrackInfo = true;
		owner.enableHeaderButtons();
		owner.showDialog(2);
	}
}
