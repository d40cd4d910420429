/*
 * Fills the owner's track-info fields once a lookup finishes, then replaces dialog 3 with dialog
 * 2. Artist, album and year come from the info when it is non-null and are empty strings
 * otherwise, while the title and description always come from the item and the scroll resets to 0.
 */
package com.selririx.lagunatal2018;

final class Audio447749_TrackInfoLoadedCallback implements TrackInfoCallback {
    Audio447749_TrackInfoLoadedCallback(Audio447749 owner,AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
    final AudioItem item;
    final Audio447749 owner;
}
