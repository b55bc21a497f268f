/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, genre and
 * comment.
 */
package com.mivorio.dev130378.app146353;

final class Radio31710$17
  implements Runnable
{
  final Radio31710 radio;
  final AudioItem item;

  Radio31710$17(Radio31710 paramRadio31710, AudioItem paramAudioItem)
  {
    this.radio = paramRadio31710;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio31710.access$5200(this.radio);
    // Unlike Radio31710$16, access$5400 runs here before the track fields are set.
    Radio31710.access$5400(this.radio);
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackGenre = "";
    this.radio.trackComment = "";
    this.radio.trackDescription = this.item.description;
    Radio31710.access$5000(this.radio);
    this.radio.trackInfoShown = true;
    this.radio.showDialog(2);
  }
}
