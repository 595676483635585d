/*
 * A one-way stop signal: volatile makes the write visible to the polling thread, and nothing
 * clears it.
 */
package com.ixlerel.dev6716.app121229;

/**
 * Set from one thread to ask work running on another to stop; the work polls isCancelled.
 */
public class CancelFlag {
	private volatile boolean cancelled;
	
	public void cancel() {
		cancelled = true;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
}
