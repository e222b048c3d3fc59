/*
 * Forwards Shoutcast metadata for one item to the owner's showTrackInfo. On error it records the
 * error text in the owner's lastBadHtml, but only for HTTP or bad-answer codes; other errors are
 * ignored.
 */
package velsazo.insurance.faqoflam.net;

final class ShoutcastResultCallback implements ShoutcastMetadataTask.ResultCallback {
	final Audio498340 owner;
	final AudioItem item;
	
	ShoutcastResultCallback(Audio498340 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String appError, int responseCode) {
		if((responseCode != ShoutcastMetadataTask.ERROR_HTTP) && (responseCode != ShoutcastMetadataTask.ERROR_BAD_ANSWER)) {
			return;
		}
		owner.lastBadHtml = appError;
	}
}
