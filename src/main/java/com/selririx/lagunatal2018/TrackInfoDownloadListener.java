package com.selririx.lagunatal2018;

/**
 * Passes downloaded metadata on to the owner. Only error codes -3 and -1 store the error text in
 * lastBadHtml; other codes are ignored.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Audio447750 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio447750 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String error, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				this.owner.lastBadHtml = error;
				break;
		}
	}

}
