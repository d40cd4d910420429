/*
 * Shows track info built only from the item's own title and description, with artist, album, year
 * and shoutcast blanked, after removing the getting-info dialog. It also clears metadataTask and
 * pendingTrackItem and resets the scroll to the top before showDialog opens the info dialog.
 */
package com.selririx.lagunatal2018;

final class Audio447751_TrackInfoEmptyRunnable implements Runnable {
   final Audio447751 owner;
   final AudioItem item;
   
   Audio447751_TrackInfoEmptyRunnable(Audio447751 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   
   @Override
   public final void run() {
      this.owner.removeDialog(Audio447751.DIALOG_GETTING_TRACK_INFO);
      this.owner.metadataTask = null;
      this.owner.pendingTrackItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio447751.DIALOG_SHOWING_INFO);
   }
}
