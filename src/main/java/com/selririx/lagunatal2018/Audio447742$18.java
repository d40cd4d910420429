package com.selririx.lagunatal2018;

final class Audio447742$18 implements Runnable {

    final Audio447742 this$0;
    final AudioItem item;

    Audio447742$18(Audio447742 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;

    }

    /**
     * Same end state as the callback with null info: the overlay is displayed once the fields are
     * filled and infoReady is set.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);

        this$0.stopTask();
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoLabel = "";
        this$0.infoNotes = "";
        this$0.infoDescription = item.description;

        this$0.enableAndRefreshPrevNextButtons();

        this$0.infoReady = true;

        this$0.displayInfoOverlay();

        this$0.showDialog(2);
    }
}
