package com.flurry.android;

import android.text.TextUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class AdLog {

	/**
	 * Shared counter, not synchronized, so concurrent creation can repeat an index.
	 */
	private static int nextIndex = 1;

	private final int index;
	private final long timestamp;
	private final String guid;
	private List<AdLogEntry> entries;

	AdLog(long timestamp, String guid) {
		// Indexes start at 1 and rise per instance for the life of the process.
		this.index = nextIndex++;
		this.timestamp = timestamp;
		this.guid = guid;
		this.entries = new ArrayList<AdLogEntry>();
	}
	
	final void addEntry(AdLogEntry entry){
	    this.entries.add(entry);
	}
	
	/**
	 * Writes the serialized version of the AdLog to the output.
	 * 
	 * @param output the output to which data is written
	 * 
	 * @throws IOException
	 *             if the output stream cannot be written
	 */
	final void write(DataOutput output) throws IOException {
		output.writeInt(index);
		output.writeLong(timestamp);
		// A null GUID is written as "", so a reader cannot tell null from empty.
		output.writeUTF(guid == null ? "" : guid);
		// The count is written as a short, so it only round-trips for up to 65535 entries.
		output.writeShort(entries.size());
		for (AdLogEntry entry : entries) {
			entry.write(output);
		}
	}

	/**
	 * @return the index
	 */
	final int getIndex() {
		return index;
	}

	/**
	 * @return the guid
	 */
	final String getGuid() {
		return guid;
	}

	/**
	 * @return the timestamp
	 */
	final long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the entries
	 */
	final List<AdLogEntry> getEntries() {
		return entries;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof AdLog))
			return false;

		AdLog adLog = (AdLog) o;
		return index == adLog.index && timestamp == adLog.timestamp
				&& TextUtils.equals(guid, adLog.guid)
				&& (entries == adLog.entries
				|| (entries != null && entries.equals(adLog.entries)));
	}

	@Override
	public final int hashCode() {
		int hash = 17;

		// Uses OR rather than a multiply-add, so many fields map to the same bits; equal logs
		// still hash equally.
		hash |= index;
		hash |= timestamp;

		if (guid != null) {
			hash |= guid.hashCode();
		}

		if (entries != null) {
			hash |= entries.hashCode();
		}

		return hash;
	}

}
