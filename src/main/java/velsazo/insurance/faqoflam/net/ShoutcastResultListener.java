/*
 * Routes the outcome of a Shoutcast metadata lookup to Audio498358: a result updates the track
 * info for the stored item, and an error may keep the returned HTML.
 */
package velsazo.insurance.faqoflam.net;

final class ShoutcastResultListener implements ShoutcastMetadataTask.ResultCallback {
    final Audio498358 owner;
    private final AudioItem audioitem;

    ShoutcastResultListener(final Audio498358 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioitem = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        owner.updateTrackInfo(audioitem, info);
    }

    @Override
    public final void onError(final String errorHtml, final int errorCode) {
        // Only HTTP and bad-answer error codes store the HTML in lastBadHtml; any other code is
        // dropped.
        switch (errorCode) {
        case ShoutcastMetadataTask.ERROR_HTTP:
        case ShoutcastMetadataTask.ERROR_BAD_ANSWER:
            owner.lastBadHtml = errorHtml;
            break;
        }
    }
}
