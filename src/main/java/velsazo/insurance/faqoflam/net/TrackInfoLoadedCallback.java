/*
 * Receives fetched track info and copies it, with the item's title and description, into
 * Audio498358's track-info fields. It then refreshes the text and opens the info dialog in place
 * of the get-track-info dialog.
 */
package velsazo.insurance.faqoflam.net;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Audio498358 owner;
    private final AudioItem audioitem;

    TrackInfoLoadedCallback(final Audio498358 audio498358, final AudioItem audioItem) {
        this.owner = audio498358;
        this.audioitem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audio498358.get_track_info_dialog_id);
        owner.removeTrackInfoCallbacks();
        owner.trackInfoTitle = audioitem.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // left behind.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioitem.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.dismissTrackInfo();
        owner.showDialog(Audio498358.info_dialog_id);
    }
}
