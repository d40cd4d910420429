package com.selririx.lagunatal2018;

final class Audio447749$16 implements StreamInfoTask.DownloadListener {
    Audio447749$16(Audio447749 audio447749,AudioItem audioItem)
    {
        this$0 = audio447749;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the response text in lastBadHtml; every other code is ignored.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }
    final AudioItem item;
    final Audio447749 this$0;
}
