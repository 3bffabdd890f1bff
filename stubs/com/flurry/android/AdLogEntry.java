/*
 * Stand-in for the ad SDK's AdLogEntry: an entry of an AdLog, holding only its event type, which
 * it writes out when its log is written.
 */
package com.flurry.android;

import java.io.DataOutput;
import java.io.IOException;

final class AdLogEntry {

	private final String type;

	AdLogEntry(String type) {
		this.type = type;
	}

	final void write(DataOutput output) throws IOException {
		output.writeUTF(type);
	}
}
