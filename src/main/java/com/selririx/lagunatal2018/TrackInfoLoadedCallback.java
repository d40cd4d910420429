/*
 * Copies a finished track-info lookup into the owner's fields. Title and description come from the
 * item, and artist, album and year come from the result, then dialog 3 is removed and dialog 2 is
 * shown.
 */
package com.selririx.lagunatal2018;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio447750 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio447750 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so values from an earlier item are not left
		// showing.
		if(trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);
	}

}
