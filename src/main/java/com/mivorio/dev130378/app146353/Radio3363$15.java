/*
 * Relays a Shoutcast info download result for one audio item back to its Radio3363 instance,
 * together with that item.
 */
package com.mivorio.dev130378.app146353;

final class Radio3363$15 implements ShoutcastInfoLoader.DownloadListener2
{
    final Radio3363 radio;
    final AudioItem val$a;
    
    Radio3363$15(final Radio3363 radio, final AudioItem val$a) {
        super();
        this.radio = radio;
        this.val$a = val$a;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        Radio3363.access$3100(this.radio, this.val$a, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String message, int code) {
        switch (code) {
            default: {
                return;
            }
            // Only codes -3 and -1 store the message in errorMessage; any other code returns and
            // leaves it unchanged.
            case -3:
            case -1: {
                this.radio.errorMessage = message;
                break;
            }
        }
    }
}
