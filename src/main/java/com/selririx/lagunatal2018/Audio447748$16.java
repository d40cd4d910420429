package com.selririx.lagunatal2018;

/**
 * Passes loaded track details back to the owner together with the item they were requested for.
 */
final class Audio447748$16 implements StreamInfoTask.DownloadListener {
  final Audio447748 owner;
    final AudioItem paramAudioItem;

  Audio447748$16(Audio447748 paramAudio447748, AudioItem paramAudioItem)
    {
      owner = paramAudio447748;
      this.paramAudioItem = paramAudioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata paramTrackDetails)
    {
      owner.showTrackInfo(paramAudioItem, paramTrackDetails);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
      // Only error codes -3 and -1 store the string in lastBadUrl; any other error is ignored.
      if ((paramInt == -3) || (paramInt == -1))
        owner.lastBadUrl = paramString;
    }
  }
