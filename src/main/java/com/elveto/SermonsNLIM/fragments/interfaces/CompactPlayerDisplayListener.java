package com.elveto.SermonsNLIM.fragments.interfaces;

/**
 * Trigger from fragments to their owner activities or fragments to show/hide compact player 
 *
 */
public interface CompactPlayerDisplayListener {
	/**
	 * Shows the compact player; hideCompactPlayer reverses it.
	 */
	public void displayCompactPlayer();
	public void hideCompactPlayer();
}
