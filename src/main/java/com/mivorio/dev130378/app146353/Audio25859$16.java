/*
 * Receives a fetch result for one AudioItem and hands it, with that item, to the owner's
 * showTrackInfo. On error code -3 or -1 it keeps the given string in the owner's lastBadHtml.
 */
package com.mivorio.dev130378.app146353;

final class Audio25859$16
implements Fetcher.DownloadListener2
{
    final Audio25859 owner;
    final AudioItem item;

    Audio25859$16(Audio25859 audio25859, AudioItem audioitem)
    {
        owner = audio25859;
        item = audioitem;
    }

    @Override
    public final void onLoadResult(LoadResult loadresult)
    {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
