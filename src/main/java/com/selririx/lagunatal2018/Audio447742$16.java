package com.selririx.lagunatal2018;

final class Audio447742$16 implements StreamInfoTask.DownloadListener {

    final Audio447742 this$0;
    final AudioItem item;

    Audio447742$16(Audio447742 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        Audio447742.handleTrackMetadata(this$0, item, metadata);
    }

    @Override
    public final void onError(String downloadItemId, int errorCode) {

        // Only codes -3 and -1 record the failed item id. Other codes are ignored, and no dialog
        // is dismissed here.
        switch (errorCode) {

            case -3:
            case -1:
                this$0.failedItemId = downloadItemId;
                break;

        }

    }

}
