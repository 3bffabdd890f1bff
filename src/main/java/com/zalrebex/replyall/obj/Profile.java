package com.zalrebex.replyall.obj;

import android.graphics.Bitmap;

/**
 * The user's profile as it is edited and sent to the server: the user's own fields plus the name
 * of the public group the user owns and the picture chosen for it.
 */
public class Profile {

	private String groupName = null;
	private String name = null;
	private String about = null;
	private String email = null;
	private String gender = null;
	private String dob = null;
	private String location = null;
	private Bitmap image = null;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Date of birth in epoch milliseconds, as text.
	 */
	public String getDob() {
		return dob;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
