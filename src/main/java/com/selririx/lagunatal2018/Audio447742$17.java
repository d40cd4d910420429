package com.selririx.lagunatal2018;

final class Audio447742$17 implements TrackInfoCallback {

    final Audio447742 this$0;
    final AudioItem item;

    Audio447742$17(Audio447742 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is dismissed before dialog 2 is shown. A null trackInfo leaves artist, album and
     * label empty rather than null. infoReady is set before the overlay and dialog read the
     * fields.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);

        this$0.stopTask();

        this$0.infoTitle = item.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoLabel = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoLabel = "";
        }
        this$0.infoNotes = "";
        this$0.infoDescription = item.description;

        this$0.enableAndRefreshPrevNextButtons();

        this$0.infoReady = true;

        this$0.displayInfoOverlay();

        this$0.showDialog(2);
    }

}
