/*
 * Fills the owner's track-info fields for an item that has no downloaded metadata. Title and
 * description come from the item, the other fields are blanked, and the pending task and item are
 * cleared before dialog 3 is removed and dialog 2 is shown.
 */
package com.selririx.lagunatal2018;

final class TrackInfoEmptyRunnable implements Runnable {
	final Audio447750 owner;
	final AudioItem item;

	TrackInfoEmptyRunnable(Audio447750 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
