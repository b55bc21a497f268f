package com.mivorio.dev130378.app146353;

final class Radio3363$16 implements TrackInfoCallback
{
    final Radio3363 this$0;
    final AudioItem val$a;
    
    Radio3363$16(final Radio3363 this$0, final AudioItem val$a) {
        super();
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Closes dialog 3 before the info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Radio3363.access$5200(this.this$0);
        this.this$0.infoItemTitle = this.val$a.title;
        // A null result still shows the dialog, with empty track fields.
        if (trackInfo != null) {
            this.this$0.infoTrackTitle = trackInfo.title;
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
        }
        else {
            this.this$0.infoTrackTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoDetails = "";
        this.this$0.infoItemDescription = this.val$a.description;
        Radio3363.access$5000(this.this$0);
        // The flag is set only after every info field is filled, so readers never see a
        // half-filled set.
        this.this$0.infoReady = true;
        Radio3363.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
