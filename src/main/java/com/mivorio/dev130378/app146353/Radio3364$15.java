/*
 * Receives the stream-info outcome for one AudioItem on behalf of Radio3364: a result is handed to
 * Radio3364.access$3100 with that item, and error types -1 and -3 keep the error text in
 * lastBadHtml.
 */
package com.mivorio.dev130378.app146353;

final class Radio3364$15 implements StreamInfoTask.DownloadListener2
{
  final Radio3364 radio;
  final AudioItem val$item;

    Radio3364$15(Radio3364 paramRadio3364, AudioItem paramAudioItem)
  {
    radio = paramRadio3364;
    val$item = paramAudioItem;
  }
    
  @Override
  public final void onTrackResult(ShoutcastInfo result) {
    Radio3364.access$3100(radio, val$item, result);
  }
  
  @Override
  public final void onTrackError(String paramString, final int type) {
    switch (type) {
    case -1:
    case -3:
      radio.lastBadHtml = paramString;
      break;
    }
  }
  
}
