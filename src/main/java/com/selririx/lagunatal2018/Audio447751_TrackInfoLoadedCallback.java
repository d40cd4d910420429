package com.selririx.lagunatal2018;

final class Audio447751_TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio447751 this$0;
   final AudioItem val$item;
   
   Audio447751_TrackInfoLoadedCallback(Audio447751 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown with the new fields.
      this.this$0.removeDialog(3);
      this.this$0.metadataTask = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      
      // The shoutcast field is always cleared for a playlist item.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingTrackItem = null;
      this.this$0.showDialog(2);
   }
}
