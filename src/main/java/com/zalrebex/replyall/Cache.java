package com.zalrebex.replyall;

import java.util.HashSet;
import java.util.Set;

/**
 * In-memory set of the ids of the public groups the user has joined, filled from the server's
 * joined-groups answers and kept in step on join and leave, so screens can tell at once whether
 * to offer "join" or "leave".
 */
public final class Cache {

	private static final Set<String> sJoinedGroups = new HashSet<String>();

	private Cache() {
	}

	public static synchronized boolean contains(String groupId) {
		return sJoinedGroups.contains(groupId);
	}

	public static synchronized void addJoinedGroup(String groupId) {
		sJoinedGroups.add(groupId);
	}

	public static synchronized void removeJoinedGroup(String groupId) {
		sJoinedGroups.remove(groupId);
	}

	public static synchronized void resetJoinedGroups() {
		sJoinedGroups.clear();
	}
}
