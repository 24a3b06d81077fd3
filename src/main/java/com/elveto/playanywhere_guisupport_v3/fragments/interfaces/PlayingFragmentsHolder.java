package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

/**
 * The activity that holds the player fragments and their sliding drawer.
 */
public interface PlayingFragmentsHolder {
	public boolean isSlidingDrawerOpened();
	public void onPlayQueueUpdated();
	public void onPlayQueueEmpty();
	public void onPlayerDataAvailable();
	public void onPlayerWantsSlidingDrawerOpened();
}
