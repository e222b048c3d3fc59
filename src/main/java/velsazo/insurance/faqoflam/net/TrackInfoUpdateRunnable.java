/*
 * Shows the info dialog for one item without fetching anything. It closes the progress dialog,
 * clears the pending task and item, and fills only the title and description, leaving the other
 * track-info fields empty.
 */
package velsazo.insurance.faqoflam.net;

final class TrackInfoUpdateRunnable implements Runnable {
	final Audio498340 owner;
	final AudioItem item;
		
	TrackInfoUpdateRunnable(Audio498340 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
		
	@Override
	public final void run() {
		owner.removeDialog(Audio498340.get_track_info_dialog_id);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio498340.info_dialog_id);
	}
}
