/*
 * Callbacks for play start, download start, errors by type, seeks and marker selection.
 */
package com.zenlator.audio;

public interface PlaybackListener {
	
	public abstract void onPlay();
	public abstract void onDownloadStart();
	
	public abstract void onError(String type);
	
	public abstract void onSeek(int currentPos);
	
	public abstract void onMarkerSelected(String item);
	
}
