/*
 * Fills the owner's track-info fields when a TrackInfo lookup for one playlist item finishes, then
 * replaces the getting-info dialog with the info dialog. Title and description always come from
 * the item; artist, album and year come from the info when it is present, and are empty strings
 * otherwise.
 */
package com.selririx.lagunatal2018;

final class Audio447751_TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio447751 owner;
   final AudioItem item;
   
   Audio447751_TrackInfoLoadedCallback(Audio447751 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(Audio447751.DIALOG_GETTING_TRACK_INFO);
      this.owner.metadataTask = null;
      this.owner.trackInfoTitle = this.item.title;
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      
      // The shoutcast field is always cleared for a playlist item.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingTrackItem = null;
      // Every field is set before showDialog, so the dialog is built from the new values.
      this.owner.showDialog(Audio447751.DIALOG_SHOWING_INFO);
   }
}
