package com.mivorio.dev130378.app146353;

/**
 * The tags of an audio file, as the asset and remote tag tasks read them; a tag the file lacks is
 * null. Metadata, AudioFileInfo and TrackInfoPdo are this class under other names.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
