package com.mivorio.dev130378.app146353;

/**
 * Fallback that shows track info with only the item's title and description, all metadata fields
 * empty.
 */
final class Radio3364$17 implements Runnable
{
  final Radio3364 this$0;
  final AudioItem val$item;

    Radio3364$17(Radio3364 paramRadio3364, AudioItem paramAudioItem)
  {
    this$0 = paramRadio3364;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Radio3364.access$5200(this$0);
    Radio3364.access$5400(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = ""; 
    this$0.trackInfoDescription = val$item.description;
    Radio3364.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
