package com.zalrebex.replyall.obj.dataitem;

import com.zalrebex.replyall.utils.Utils;

/**
 * Base of the items shown in the activity and discover screens; the type tag ("public",
 * "private", "share", "contact") tells the adapters which row to build.
 */
public abstract class DataItem {

	private final String type;
	private long activityId;
	private String group;
	private String image;
	private String message;
	private long timestamp;

	protected DataItem(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public long getActivityId() {
		return activityId;
	}

	public void setActivityId(long activityId) {
		this.activityId = activityId;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getFormattedTimestamp() {
		return Utils.formatTimeForStream(timestamp);
	}
}
