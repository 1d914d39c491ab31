package com.garsavio.transport;

/**
 * A channel that serves remote calls in the background.
 */
public interface Channel {

	void StartAsync();

	void StopAsync();
}
