/*
 * Track-info callback that removes dialog 3, fills the radio's trackInfo fields and then shows
 * dialog 2. Title and description always come from the item, artist, album and year come from the
 * TrackInfo, and the shoutcast field is always cleared.
 */
package com.mivorio.dev130378.app146353;

final class Radio31708$16
  implements TrackInfoCallback
{
  final Radio31708 radio;
  final AudioItem item;
  
  Radio31708$16(Radio31708 paramRadio31708, AudioItem paramAudioItem)
  {
    this.radio = paramRadio31708;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    Radio31708.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null TrackInfo still leads to dialog 2, with artist, album and year left as empty strings.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio31708.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio31708.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
