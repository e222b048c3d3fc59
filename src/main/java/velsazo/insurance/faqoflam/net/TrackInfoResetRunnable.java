/*
 * Gives up on a track-info lookup by closing the get-track-info dialog and dropping pending
 * callbacks. It then shows the info dialog with only the item's title and description.
 */
package velsazo.insurance.faqoflam.net;

final class TrackInfoResetRunnable implements Runnable {
    private final Audio498358 owner;
    private final AudioItem audioitem;

    TrackInfoResetRunnable(final Audio498358 audio498358, final AudioItem audioItem) {
        this.owner = audio498358;
        this.audioitem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio498358.get_track_info_dialog_id);
        owner.removeTrackInfoCallbacks();
        owner.dismissTrackInfo();
        owner.trackInfoTitle = audioitem.title;
        // Artist, album, year and Shoutcast text are blanked so that nothing from an earlier track
        // is shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioitem.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio498358.info_dialog_id);
    }
}
