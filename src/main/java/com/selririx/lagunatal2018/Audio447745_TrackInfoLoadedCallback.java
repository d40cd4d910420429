package com.selririx.lagunatal2018;

final class Audio447745_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio447745 owner;
    final AudioItem item;

    Audio447745_TrackInfoLoadedCallback(Audio447745 paramAudio447745 , AudioItem paramAudioItem)
    {
      owner = paramAudio447745;
      item = paramAudioItem;
    }

    /**
     * A null result still opens track info dialog 2, with artist, album and year set to empty
     * strings. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.trackInfoTitle = item.title;
      if (paramTrackInfo != null)
      {
        owner.trackInfoArtist = paramTrackInfo.artist;
        owner.trackInfoAlbum = paramTrackInfo.album;
        owner.trackInfoYear = paramTrackInfo.year;
      }
      else
      {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared, because this path only holds track info.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.pendingTrackInfoItem = null;
      owner.showDialog(2);
    }
  }
