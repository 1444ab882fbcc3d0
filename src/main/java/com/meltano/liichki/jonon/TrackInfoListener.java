package com.meltano.liichki.jonon;

/**
 * Receives a track info lookup's result on the main thread.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfoResult result);
}
