package com.zalrebex.replyall.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ResourceCursorAdapter;

import com.zalrebex.replyall.contacts.Contact;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A base class for adapters that bind values from a Cursor to views.
 * 
 */
public abstract class ContactCursorAdapter extends ResourceCursorAdapter {
	
	protected Context context;
	protected int[] mTo;
	public ArrayList<Integer> mSelectedIndexes = new ArrayList<Integer>();
	public HashMap<String, Contact> mSelectedContacts = new HashMap<String, Contact>();

	public ContactCursorAdapter(Context context, int layout, Cursor c,
			int[] to) {
		// Passing true asks the base adapter to requery automatically when the cursor's content
		// changes.
		super(context, layout, c, true);
		this.context = context;
		mTo = to;
	}

	/**
	 * The cursor must already be on a row and must carry the number, _ID, display name, type and
	 * photo id columns. Each row yields a new Contact built from those columns.
	 */
	public static Contact getContactObject(Cursor cursor) {
		String phoneNum = cursor.getString(cursor
				.getColumnIndex(Phone.NUMBER));
		int phoneID = cursor.getInt(cursor
				.getColumnIndex(Contacts._ID));
		String name = cursor.getString(cursor
				.getColumnIndex(Phone.DISPLAY_NAME));
		int phoneType = cursor.getInt(cursor
				.getColumnIndex(Phone.TYPE));
		long imageResource = cursor.getLong(cursor
				.getColumnIndex(Phone.PHOTO_ID));
		
		Contact newC = new Contact(phoneNum);
		newC.setPhoneID(phoneID);
		newC.setName(name);
		// This stores the label resource id for the phone type, not the raw type code, so callers
		// can use it directly as a string resource.
		newC.setPhoneType(Phone.getTypeLabelResource(phoneType));
		newC.setImageResource(imageResource);
		
		return newC;
	}

	/**
	 * Returns a Contact Object associated at position from a call to getCursor().
	 * @return Contact Object at position
	 */
	public Contact getItem(int position) {
		Cursor cursor = null;
		Contact contact = null;
		cursor = (Cursor) super.getItem(position);
		if(cursor != null) {
			contact = getContactObject(cursor);
		}
		return contact;
	}

	/**
	 * Bind an existing view to the data pointed to by cursor
	 */
	public void bindView(View view, Context context, Cursor cursor) {
		// The whole-row hook runs before the per-view bindings, so subclasses can prepare the row
		// before each child is filled.
		bindRowView(view, context, cursor);
		Contact contact = getContactObject(cursor);

		// Ids in mTo that are not in this row's layout are skipped, so one id list can serve
		// layouts that hold only some of the views.
		int count = mTo.length;
		for (int i = 0; i < count; i++) {
			View v = view.findViewById(mTo[i]);
			if (v != null) {
				bindView(v, mTo[i], cursor, contact);
			}
		}
	}

	/**
	 * Hook for subclasses to set up an entire row view; does nothing by default.
	 */
	public void bindRowView(View view, Context context, Cursor cursor) {
	}
	
	/**
	 * Bind value from specific view.
	 * 
	 * @param view
	 *            the view whose text needs to be set
	 * @param to
	 *            the id of the view
	 * @param cursor
	 *            the cursor corresponding to the desired row
	 * @param contact
	 *            Contact Object derrived from the cursor row 
	 */
	abstract public void bindView(View view, int to, Cursor cursor, Contact contact);
	
	/**
	 * Marks the row with this id as selected; subclasses check the row's box from mSelectedIndexes.
	 */
	public void markSelected(long id) {
		if (!mSelectedIndexes.contains((int) id))
			mSelectedIndexes.add((int) id);
	}

	public void markDeleted(long id) {
		mSelectedIndexes.remove(Integer.valueOf((int) id));
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

}
