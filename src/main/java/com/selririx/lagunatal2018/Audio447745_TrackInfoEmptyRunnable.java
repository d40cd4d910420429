/*
 * Replaces the progress dialog with the track-info dialog built from the item's title and
 * description alone, blanking the artist, album, year and shoutcast fields.
 */
package com.selririx.lagunatal2018;

final class Audio447745_TrackInfoEmptyRunnable implements Runnable {
    final Audio447745 owner;
    final AudioItem item;

    Audio447745_TrackInfoEmptyRunnable(Audio447745 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run()
    {
      // Clearing trackInfoTask and pendingTrackInfoItem marks the lookup finished before the
      // dialog opens.
      owner.removeDialog(Audio447745.DIALOG_GET_TRACK_INFO);
      owner.trackInfoTask = null;
      owner.pendingTrackInfoItem = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(Audio447745.DIALOG_TRACK_INFO);
    }
  }
