package com.raldevio.http.rest.entities;

/**
 * A message to a JSON client, serialised with Gson.
 */
public class ServerMessage {
	private final String message;
	private final boolean success;

	public ServerMessage(String message, boolean success) {
		this.message = message;
		this.success = success;
	}
}
