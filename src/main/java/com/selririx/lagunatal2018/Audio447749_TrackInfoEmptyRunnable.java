package com.selririx.lagunatal2018;

final class Audio447749$18 implements Runnable {
    Audio447749$18(Audio447749 audio447749,AudioItem audioItem)
    {
        this$0 = audio447749;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fills the track fields from the item alone, with artist, album, year and the shoutcast
        // field left empty.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Views are updated before dialog 2 is shown.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    final AudioItem item;
    final Audio447749 this$0;
}
