package com.zalrebex.replyall.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

/**
 * The contacts picked on a screen, each with the bubble that shows it (none for contacts added
 * without one). Subclasses put the bubbles on screen and follow the list becoming empty or not.
 */
public abstract class ContactsList {
	private final ArrayList<Contact> mContacts = new ArrayList<Contact>();
	private final ArrayList<View> mBubbles = new ArrayList<View>();

	public final void add(Contact contact) {
		mContacts.add(contact);
		mBubbles.add(null);
		onAdd();
	}

	public final void add(Contact contact, Button bubble, ViewGroup.LayoutParams layoutParams) {
		mContacts.add(contact);
		mBubbles.add(bubble);
		onAdd(bubble, layoutParams);
		onAdd();
	}

	/**
	 * Removes the contact shown by this bubble; a bubble not in the list changes nothing.
	 */
	public final void remove(View bubble) {
		int index = mBubbles.indexOf(bubble);
		if (index < 0)
			return;
		mContacts.remove(index);
		mBubbles.remove(index);
		onRemove(bubble);
		onRemove();
		if (mContacts.isEmpty())
			onEmpty();
	}

	public final int size() {
		return mContacts.size();
	}

	public final Contact get(int index) {
		return mContacts.get(index);
	}

	public final ArrayList<Contact> getSelectedContacts() {
		return new ArrayList<Contact>(mContacts);
	}

	public abstract void onAdd(Button bubble, ViewGroup.LayoutParams layoutParams);

	public abstract void onRemove(View bubble);

	public abstract void onAdd();

	public abstract void onRemove();

	public abstract void onEmpty();
}
