/*
 * Forwards a StreamInfoTask result for one AudioItem to an Audio447751 screen: loaded metadata
 * goes to showTrackInfoDialog with the item, and only the HTTP-status and no-metadata errors store
 * the source in lastBadUrl.
 */
package com.selririx.lagunatal2018;

final class Audio447751_TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
   final Audio447751 owner;
   final AudioItem item;
   
   Audio447751_TrackInfoDownloadListener(Audio447751 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   
   @Override
   public final void onLoaded(TrackMetadata metadata) {
      this.owner.showTrackInfoDialog(this.item, metadata);
   }
   
   @Override
   public final void onError(String source, int code) {
      if(code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NO_METADATA) {
         this.owner.lastBadUrl = source;
      }
      
   }
}
