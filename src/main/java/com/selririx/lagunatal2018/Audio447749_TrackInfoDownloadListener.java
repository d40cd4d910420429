/*
 * Receives the outcome of a StreamInfoTask for one AudioItem on behalf of an Audio447749 screen: a
 * load passes the item and its metadata to showTrackInfo, while an error can record the failing
 * source.
 */
package com.selririx.lagunatal2018;

final class Audio447749_TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    Audio447749_TrackInfoDownloadListener(Audio447749 owner,AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String source, int code)
    {
        // Only these two codes keep the stream URL in lastBadUrl; every other code is ignored.
        switch(code)
        {
        default:
            return;

        case StreamInfoTask.ERROR_HTTP_STATUS: 
        case StreamInfoTask.ERROR_NO_METADATA: 
            // A later matching error overwrites the earlier value.
            owner.lastBadUrl = source;
            break;
        }
    }
    final AudioItem item;
    final Audio447749 owner;
}
