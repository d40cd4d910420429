package com.selririx.lagunatal2018;

final class Audio447751_TrackInfoEmptyRunnable implements Runnable {
   final Audio447751 this$0;
   final AudioItem val$item;
   
   Audio447751_TrackInfoEmptyRunnable(Audio447751 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }
   
   /**
    * Same display as a null TrackInfo: the title and description come from the item and the other
    * fields are blanked.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.metadataTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
