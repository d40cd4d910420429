/*
 * Receives the outcome of a StreamInfoTask download for one AudioItem, passing loaded metadata to
 * the owner and recording some failed sources on it.
 */
package com.selririx.lagunatal2018;

final class Audio447745_TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio447745 owner;
    final AudioItem item;

    Audio447745_TrackInfoDownloadListener(Audio447745 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
      // The item given at construction goes back with the metadata so the owner knows which track
      // it belongs to.
      owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String source, int code)
    {
      // Only ERROR_HTTP_STATUS and ERROR_NO_METADATA store the source in lastBadUrl; any other
      // error is ignored.
      if ((code == StreamInfoTask.ERROR_HTTP_STATUS) || (code == StreamInfoTask.ERROR_NO_METADATA))
        owner.lastBadUrl = source;
    }
  }
