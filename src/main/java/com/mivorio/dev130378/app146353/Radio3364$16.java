package com.mivorio.dev130378.app146353;

/**
 * Fills the track info fields for one item and shows dialog 2 once metadata arrives.
 */
final class Radio3364$16 implements TrackInfoCallback
{
  final Radio3364 this$0;
  final AudioItem val$item;

  Radio3364$16(Radio3364 paramRadio3364, AudioItem paramAudioItem)
  {
    this$0 = paramRadio3364;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackInfo paramTrackInfo) {
    this$0.removeDialog(3);
    Radio3364.access$5200(this$0);
    this$0.trackInfoTitle = val$item.title;
    // Null metadata leaves artist, album and year empty instead of null, so the dialog shows
    // blanks.
    if (paramTrackInfo != null) {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = ""; 
    this$0.trackInfoDescription = val$item.description;

    Radio3364.access$5000(this$0);
    // Set before showDialog so the dialog sees that track info is showing.
    this$0.showingTrackInfo = true;
    Radio3364.access$5400(this$0);
    this$0.showDialog(2);
  }
}
