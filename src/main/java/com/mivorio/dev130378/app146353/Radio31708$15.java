/*
 * Download listener for one AudioItem on behalf of a Radio31708. A result is passed to the radio's
 * showTrackInfo with that item, while a failure stores its string in radio.lastBadHtml only for
 * codes -3 and -1 and ignores other codes.
 */
package com.mivorio.dev130378.app146353;

final class Radio31708$15
  implements Fetcher.DownloadListener2
{
  final Radio31708 radio;
  final AudioItem item;
  
  Radio31708$15(Radio31708 paramRadio31708, AudioItem paramAudioItem)
  {
    this.radio = paramRadio31708;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    if (paramInt != -3 && paramInt != -1)
    {
      return;
    }
    this.radio.lastBadHtml = paramString;
  }
  
  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    this.radio.showTrackInfo(this.item, paramLoadResult);
  }
}
