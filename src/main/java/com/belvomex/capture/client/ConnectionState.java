/*
 * Holds an immutable connection state as an integer code plus an optional error. Each transition
 * returns a new instance and leaves the old one unchanged.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;

import java.util.logging.Logger;

import javax.annotation.Nullable;

public final class ConnectionState {
	private static final Logger log = Logger.getLogger(ConnectionState.class.getName());

	private final int state;
	private final @Nullable
	CaptureError error;

	public ConnectionState() {
		// A new state starts at code 0 with no error, which isConnected reports as not connected.
		this(0, null);
	}

	private ConnectionState(int state, @Nullable CaptureError error) {
		this.state = state;
		this.error = error;
	}

	public ConnectionState transitionTo(int state) {
		return transitionTo(state, null);
	}

	public ConnectionState transitionTo(int state, @Nullable CaptureError error) {
		return new ConnectionState(state, error);
	}

	public int intValue() {
		return state;
	}

	public boolean isConnected() {
		log.fine("isConnected : state = " + state);
		// states 3 and 4 both count as connected
		return state == 3 ||
			state == 4;
	}
}
