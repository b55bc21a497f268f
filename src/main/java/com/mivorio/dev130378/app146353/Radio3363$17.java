package com.mivorio.dev130378.app146353;

final class Radio3363$17 implements Runnable
{
    final Radio3363 this$0;
    final AudioItem val$a;
    
    Radio3363$17(final Radio3363 this$0, final AudioItem val$a) {
        super();
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void run() {
        // Shows the info dialog with only the item's own title and description, leaving the track
        // fields empty.
        this.this$0.removeDialog(3);
        Radio3363.access$5200(this.this$0);
        Radio3363.access$5400(this.this$0);
        this.this$0.infoItemTitle = this.val$a.title;
        this.this$0.infoTrackTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoDetails = "";
        this.this$0.infoItemDescription = this.val$a.description;
        Radio3363.access$5000(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
