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
   public final void onError(String url, int errorCode) {
      if(errorCode == StreamInfoTask.ERROR_HTTP_STATUS || errorCode == StreamInfoTask.ERROR_NO_METADATA) {
         this.owner.lastBadHtml = url;
      }
      
   }
}
