package com.selririx.lagunatal2018;

final class Audio447748$17 implements TrackInfoCallback {
        final Audio447748 owner;
    final AudioItem paramAudioItem;
  Audio447748$17(Audio447748 paramAudio447748, AudioItem paramAudioItem)
    {
      owner = paramAudio447748;
      this.paramAudioItem = paramAudioItem;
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
      owner.trackInfoTitle = paramAudioItem.title;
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
      owner.trackInfoDescription = paramAudioItem.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.pendingTrackInfoItem = null;
      owner.showDialog(2);
    }
  }
