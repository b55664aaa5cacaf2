/*
 * Two-call contract: cancel asks a job to stop, and isCancelled tells whether that was asked.
 */
package com.seldefen.family;

/**
 * A job that can be asked to stop
 * 
 */
public interface Cancelable {
	void cancel();

	boolean isCancelled();
}
