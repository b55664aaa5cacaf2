/*
 * One-way flag: nothing resets it, so isCancelled stays true after cancel.
 */
package com.seldefen.family;

/**
 * Cancelable set from one thread and read by the job on another
 * 
 */
public class CancelFlag
	implements Cancelable {

	/**
	 * volatile makes the write seen by the reading thread.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		this.cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return this.cancelled;
	}
}
