/*
 * Receives the stream-info result for one audio item and passes it to the activity's
 * showTrackInfo. For error ids -3 and -1 only the returned HTML is kept, in lastBadHtml; any other
 * error id is ignored.
 */
package com.mivorio.dev130378.app146353;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener2 {
    Radio31703 activity;
    AudioItem audioItem;

    TrackDownloadListener( Radio31703 activity, 
                           AudioItem audioItem ) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult( ShoutcastInfo result ) {
        activity.showTrackInfo( audioItem, result );
    }

    @Override
    public final void onError( String html, int messageId ) {
        switch( messageId )
        {
            case -3:
            case -1:
            {
                activity.lastBadHtml = html;
                return;
            }
            default:
        }

        return;
    }
}
