/*
 * Fills the track-info fields of Radio3364 when metadata for one AudioItem arrives, then shows
 * dialog 2. Dialog 3 is removed first; title and description always come from the item, and
 * artist, album and year come from the metadata.
 */
package com.mivorio.dev130378.app146353;

final class Radio3364$16 implements TrackInfoCallback
{
  final Radio3364 radio;
  final AudioItem val$item;

  Radio3364$16(Radio3364 paramRadio3364, AudioItem paramAudioItem)
  {
    radio = paramRadio3364;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackInfo paramTrackInfo) {
    radio.removeDialog(3);
    Radio3364.access$5200(radio);
    radio.trackInfoTitle = val$item.title;
    if (paramTrackInfo != null) {
      radio.trackInfoArtist = paramTrackInfo.artist;
      radio.trackInfoAlbum = paramTrackInfo.album;
      radio.trackInfoYear = paramTrackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = ""; 
    radio.trackInfoDescription = val$item.description;

    Radio3364.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio3364.access$5400(radio);
    radio.showDialog(2);
  }
}
