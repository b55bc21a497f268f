/*
 * Fills the radio's track fields from the AudioItem and any TrackInfo received, then removes
 * dialog 3 and shows dialog 2 with those values.
 */
package com.mivorio.dev130378.app146353;

final class Radio31710$16
  implements TrackInfoListener
{
  final Radio31710 radio;
  final AudioItem item;

  Radio31710$16(Radio31710 paramRadio31710, AudioItem paramAudioItem)
  {
    this.radio = paramRadio31710;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    Radio31710.access$5200(this.radio);
    this.radio.trackTitle = this.item.title;
    // A null TrackInfo still shows the dialog, with artist, album and genre blanked instead.
    if (paramTrackInfo != null)
    {
      this.radio.trackArtist = paramTrackInfo.artist;
      this.radio.trackAlbum = paramTrackInfo.album;
      this.radio.trackGenre = paramTrackInfo.genre;
      // The comment is blanked in both branches.
      this.radio.trackComment = "";
    }
    else
    {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackGenre = "";
      this.radio.trackComment = "";
    }
    this.radio.trackDescription = this.item.description;
    Radio31710.access$5000(this.radio);
    // Set before dialog 2 is shown, after the track fields are filled.
    this.radio.trackInfoShown = true;
    Radio31710.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
