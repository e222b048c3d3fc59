package velsazo.insurance.faqoflam.net;

/**
 * Passes the metadata result for one audio item back to the owner.
 */
final class ShoutcastResultListener implements ShoutcastMetadataTask.ResultCallback {
    final Audio498358 owner;
    private final AudioItem audioitem;

    ShoutcastResultListener(final Audio498358 audio498358, final AudioItem audioItem) {
        this.owner = audio498358;
        this.audioitem = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        owner.updateTrackInfo(audioitem, info);
    }

    @Override
    public final void onError(final String errorHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the error HTML on the owner; every other code is
        // dropped.
        switch (errorCode) {
        case -3:
        case -1:
            owner.lastBadHtml = errorHtml;
            break;
        }
    }
}
