/*
 * Forwards one AudioItem's download callbacks to its Radio31710: a load result goes on to
 * access$3100 together with that item, and some status messages are stored on the radio.
 */
package com.mivorio.dev130378.app146353;

final class Radio31710$15
  implements Fetcher.DownloadListener2
{
  final Radio31710 radio;
  final AudioItem item;

  Radio31710$15(Radio31710 paramRadio31710, AudioItem paramAudioItem)
  {
    this.radio = paramRadio31710;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(LoadResult paramLoadResult)
  {
    Radio31710.access$3100(this.radio, this.item, paramLoadResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    // Codes -3 and -1 fall through to store the text; any other code returns first, leaving
    // statusMessage as it was.
    case -3:
    case -1:
    }
    this.radio.statusMessage = paramString;
  }
}
