package com.zalrebex.gupshup.sync.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * One emoticon namespace as the server sends it: its info and its sets. Field names are the JSON
 * keys and are read by reflection.
 */
public class EmoteSets {
	EmoteSetsInfo info;
	List<EmotePackage> sets = new ArrayList<EmotePackage>();

	public EmoteSetsInfo getInfo() {
		return info;
	}

	public List<EmotePackage> getSets() {
		return sets;
	}

	/**
	 * The namespace, its author and status, and when it last changed (epoch milliseconds).
	 */
	public static class EmoteSetsInfo {
		String namespace;
		String author;
		String status;
		long lastUpdated;

		public String getNamespace() {
			return namespace;
		}

		public String getAuthor() {
			return author;
		}

		public String getStatus() {
			return status;
		}

		public long getLastUpdated() {
			return lastUpdated;
		}
	}
}
