package com.zenlator.audio;

/**
 * Operations the playback screen exposes for choosing a reciter, translation, range and repeat
 * settings.
 */
public interface PlaybackControls {
	
	public abstract boolean isReady();
	
	public abstract void selectTranslation(String source);
	
	public abstract int getCurrentRange();
	
	public abstract void selectReciter(String reciter);
	
	public abstract String getReciter();
	
	public abstract int getDelay();
	
	public abstract int getRepeatCount();
	
	public abstract void selectSource(String source);
	
	public abstract void setRange(int selection, int selection2);
	
	public abstract void saveInt(String marker_pos, int i);
	
	public abstract void resetState();
	
}
