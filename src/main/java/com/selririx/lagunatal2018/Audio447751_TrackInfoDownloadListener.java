package com.selririx.lagunatal2018;

final class Audio447751_TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
   final Audio447751 this$0;
   final AudioItem val$item;
   
   Audio447751_TrackInfoDownloadListener(Audio447751 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }
   
   @Override
   public final void onLoaded(TrackMetadata result) {
      this.this$0.showTrackInfoDialog(this.val$item, result);
   }
   
   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 keep the returned html in lastBadHtml; other errors are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = html;
      }
      
   }
}
