/*
 * Runnable that shows dialog 2 with only the item's title and description, clearing artist, album,
 * year and shoutcast. Unlike the TrackInfo callback, it calls access$5400 before filling the
 * fields rather than after.
 */
package com.mivorio.dev130378.app146353;

final class Radio31708$17
  implements Runnable
{
  final Radio31708 radio;
  final AudioItem item;
  
  Radio31708$17(Radio31708 paramRadio31708, AudioItem paramAudioItem)
  {
    this.radio = paramRadio31708;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio31708.access$5200(this.radio);
    Radio31708.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio31708.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
