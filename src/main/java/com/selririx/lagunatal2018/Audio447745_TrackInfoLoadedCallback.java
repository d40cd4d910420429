/*
 * Handles a finished track-info lookup: drops the progress dialog, copies the item's title and
 * description plus any artist, album and year from the result into the owner, and shows the
 * track-info dialog.
 */
package com.selririx.lagunatal2018;

final class Audio447745_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio447745 owner;
    final AudioItem item;

    Audio447745_TrackInfoLoadedCallback(Audio447745 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
      owner.removeDialog(Audio447745.DIALOG_GET_TRACK_INFO);
      owner.trackInfoTask = null;
      owner.trackInfoTitle = item.title;
      // A null result still opens the dialog, with artist, album and year set to empty strings
      // rather than null.
      if (info != null)
      {
        owner.trackInfoArtist = info.artist;
        owner.trackInfoAlbum = info.album;
        owner.trackInfoYear = info.year;
      }
      else
      {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      // This path never fills the shoutcast field; clearing it keeps an earlier item's value from
      // showing.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.pendingTrackInfoItem = null;
      owner.showDialog(Audio447745.DIALOG_TRACK_INFO);
    }
  }
