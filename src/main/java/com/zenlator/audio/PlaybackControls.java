/*
 * Declares the calls a playback component offers: a readiness check, choice of source, translation
 * and reciter, range and current ayat, delay and repeat values, and a state reset.
 */
package com.zenlator.audio;

public interface PlaybackControls {
	
	public abstract boolean isReady();
	
	public abstract void selectTranslation(String source);
	
	public abstract int getCurrentRange();
	
	public abstract void selectReciter(String reciter);
	
	public abstract String getReciter();
	
	public abstract int getDelay();
	
	public abstract int getRepeatCount();
	
	public abstract void selectSource(String source);
	
	public abstract void setRange(int start, int end);
	
	public abstract void setCurrentAyat(String aya, int ayatDuration);
	
	public abstract void resetState();
	
}
