package com.selririx.lagunatal2018;

/**
 * Passes loaded track details back to the owner together with the item they were requested for.
 */
final class Audio447745_TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio447745 owner;
    final AudioItem item;

    Audio447745_TrackInfoDownloadListener(Audio447745 paramAudio447745, AudioItem paramAudioItem)
    {
      owner = paramAudio447745;
      item = paramAudioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata paramTrackDetails)
    {
      owner.showTrackInfo(item, paramTrackDetails);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
      // Only error codes -3 and -1 store the string in lastBadHtml; any other error is ignored.
      if ((paramInt == -3) || (paramInt == -1))
        owner.lastBadHtml = paramString;
    }
  }
