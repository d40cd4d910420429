package com.selririx.lagunatal2018;

/**
 * Passes downloaded metadata on to the owner. Only error codes ERROR_HTTP_STATUS and
 * ERROR_NO_METADATA store the stream URL in lastBadUrl; other codes are ignored.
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
	public final void onError(String source, int code) {
		switch (code) {
			case StreamInfoTask.ERROR_HTTP_STATUS:
			case StreamInfoTask.ERROR_NO_METADATA:
				this.owner.lastBadUrl = source;
				break;
		}
	}

}
