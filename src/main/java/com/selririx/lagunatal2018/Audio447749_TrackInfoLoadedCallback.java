package com.selririx.lagunatal2018;

final class Audio447749$17 implements TrackInfoCallback {
    Audio447749$17(Audio447749 audio447749,AudioItem audioItem)
    {
        this$0 = audio447749;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and all track fields are reset before new values are filled in.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings, while title and
        // description still come from the item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Views are updated before dialog 2 is shown so it opens with the new values.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
    final AudioItem item;
    final Audio447749 this$0;
}
