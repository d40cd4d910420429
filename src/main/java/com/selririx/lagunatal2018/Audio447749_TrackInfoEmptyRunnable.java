/*
 * Shows track info for an item without fetched metadata: it closes dialog 3 on the owner, clears
 * the pending task and item, fills the title and description from the item with the other fields
 * empty, resets the scroll, and opens dialog 2.
 */
package com.selririx.lagunatal2018;

final class Audio447749_TrackInfoEmptyRunnable implements Runnable {
    Audio447749_TrackInfoEmptyRunnable(Audio447749 owner,AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    final AudioItem item;
    final Audio447749 owner;
}
