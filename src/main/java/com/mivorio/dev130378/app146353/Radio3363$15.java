package com.mivorio.dev130378.app146353;

final class Radio3363$15 implements ShoutcastInfoLoader.DownloadListener2
{
    final Radio3363 this$0;
    final AudioItem val$a;
    
    Radio3363$15(final Radio3363 this$0, final AudioItem val$a) {
        super();
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        // Delivers the stream info to the activity for this audio item.
        Radio3363.access$3100(this.this$0, this.val$a, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String message, int code) {
        // Only codes -1 and -3 store the message on the activity; any other code is ignored.
        switch (code) {
            default: {
                return;
            }
            case -3:
            case -1: {
                this.this$0.errorMessage = message;
                break;
            }
        }
    }
}
