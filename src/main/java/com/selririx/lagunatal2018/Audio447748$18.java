package com.selririx.lagunatal2018;

/**
 * Opens track info dialog 2 showing only the item's title and description. Every other field is
 * set to an empty string.
 */
final class Audio447748$18 implements Runnable {
    final Audio447748 owner;
    final AudioItem paramAudioItem;

    Audio447748$18(Audio447748 paramAudio447748, AudioItem paramAudioItem)
    {
      owner = paramAudio447748;
      this.paramAudioItem = paramAudioItem;
    }

    @Override
    public final void run()
    {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.pendingTrackInfoItem = null;
      owner.trackInfoTitle = paramAudioItem.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = paramAudioItem.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
  }
