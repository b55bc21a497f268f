/*
 * Shows the track-info dialog for one AudioItem without metadata: dialog 3 is removed, title and
 * description come from the item, and artist, album, year and Shoutcast fields are blanked before
 * dialog 2 is shown.
 */
package com.mivorio.dev130378.app146353;

final class Radio3364$17 implements Runnable
{
  final Radio3364 radio;
  final AudioItem val$item;

    Radio3364$17(Radio3364 paramRadio3364, AudioItem paramAudioItem)
  {
    radio = paramRadio3364;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio3364.access$5200(radio);
    Radio3364.access$5400(radio);
    radio.trackInfoTitle = val$item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = ""; 
    radio.trackInfoDescription = val$item.description;
    Radio3364.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
