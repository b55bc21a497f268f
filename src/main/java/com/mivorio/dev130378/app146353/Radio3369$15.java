package com.mivorio.dev130378.app146353;

// Listener for a fetch started for an audio item
final class Radio3369$15
	implements Fetcher.DownloadListener2
{

	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		Radio3369.handleFetchResult(owner, item, loadResult);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only the messages for these codes are kept
		if (code != -3 && code != -1) {
			return;
		}
		owner.fetchErrorMessage = message;
	}

	final Radio3369 owner;

	final AudioItem item;

	Radio3369$15(Radio3369 radio3369, AudioItem audioitem)
	{
		super();
		owner = radio3369;
		item = audioitem;
	}

}
