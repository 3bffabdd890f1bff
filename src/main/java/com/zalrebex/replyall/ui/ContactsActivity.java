package com.zalrebex.replyall.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.privatechat.ui.DummyChatActivity;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.adapters.ContactCursorAdapter;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactPhotoLoader;

import java.util.ArrayList;

/**
 * The contacts tab: every phone book contact and those on the app, searchable, each with its
 * badge. A tap opens a chat with the contact. ChooseContactActivity embeds it without tabs or
 * title bar to pick the contact of a new chat.
 */
public class ContactsActivity extends BaseContactsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		mFromPrivate = i.getBooleanExtra("fromPrivate", false);
		mShowTabs = i.getBooleanExtra("showTabs", true);
		mShowTitleBar = i.getBooleanExtra("showTitleBar", true);
		if (i.hasExtra("whatToDisplay")) {
			mWhatToDisplay = i.getStringExtra("whatToDisplay");
		}
		mCurrentActivity = "ContactsActivity";
		mPhotoLoader = new ContactPhotoLoader(this);

		setContentView(R.layout.contacts_screen);
		mTitleBar.setText(R.string.contacts);
		mTitleBar.setVisibility(mShowTitleBar ? View.VISIBLE : View.GONE);

		if (mShowTabs) {
			mTabsLayout.setVisibility(View.VISIBLE);
			// Builds both lists with their counts and ends on the "All" tab.
			mTvOnAppUsers.performClick();
			mTvAllUsers.performClick();
		} else {
			mTabsLayout.setVisibility(View.GONE);
			setupListView(mListView, R.layout.choosecontactscreen_list_item, mListViewListener, mWhatToDisplay);
		}
	}

	@Override
	protected void onResume() {
		mCurrentActivity = "ContactsActivity";
		GA_TAG = "Contacts";
		super.onResume();
	}

	/**
	 * Opens a new chat with the phone book entry of this phone id. Coming back from it closes the
	 * contact screen (see onActivityResult).
	 */
	static void launchDummyChat(BaseContactsActivity activity, long phoneId) {
		Contact contact = null;
		Cursor cur = null;
		try {
			cur = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					GupShupContactManager.PHONE_BOOK_PROJECTION, ContactsContract.CommonDataKinds.Phone._ID + " = ?",
					new String[] { Long.toString(phoneId) }, null);
			if (cur != null && cur.moveToFirst()) {
				contact = ContactCursorAdapter.getContactObject(cur);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		if (contact == null)
			return;

		ArrayList<Contact> members = new ArrayList<Contact>();
		members.add(contact);
		Intent intent = new Intent(activity, DummyChatActivity.class);
		intent.putParcelableArrayListExtra("member_list", members);
		intent.putExtra("selected_contact_name", contact.getName());
		intent.putExtra("selected_contact_phone", contact.getPhone());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivityForResult(intent, RETURN_FROM_DUMMYCHAT);
	}

	@Override
	public ContactCursorAdapter createContactCursor(GupShupContactManager.DISPLAY_USERS forUser, int rowResources,
			Cursor originalCursor) {
		int[] toViews = { R.id.contacts_name, R.id.contact_number, R.id.contact_photo, R.id.is_gs_user,
				R.id.contact_selected };
		return new ContactCursorAdapter(this, rowResources, originalCursor, toViews) {

			@Override
			public void bindView(View view, int to, Cursor cursor, Contact contact) {
				switch (to) {
				case R.id.contacts_name:
					((TextView) view).setText(contact.getName());
					break;
				case R.id.contact_number:
					((TextView) view).setText(contact.getPhone());
					break;
				case R.id.contact_photo:
					mPhotoLoader.loadPhoto((ImageView) view, contact.getImageResource());
					break;
				case R.id.is_gs_user:
					ImageView ivBadge = (ImageView) view;
					// The same badges as on SelectContactActivity's rows.
					int userType = getUserType(contact.getPhoneID());
					if (userType == 1) {
						ivBadge.setVisibility(View.VISIBLE);
						ivBadge.setImageResource(R.drawable.v_badge_small);
					} else if (userType == 2) {
						ivBadge.setVisibility(View.VISIBLE);
						ivBadge.setImageResource(R.drawable.b_badge_small);
					} else if (userType == 3) {
						ivBadge.setVisibility(View.VISIBLE);
						ivBadge.setImageResource(R.drawable.v_badge_private_small);
					} else {
						ivBadge.setVisibility(View.INVISIBLE);
					}
					break;
				case R.id.contact_selected:
					// Only rows ticked on the picker show their box.
					boolean selected = mSelectedIndexes.contains((int) contact.getPhoneID());
					((CheckBox) view).setChecked(selected);
					view.setVisibility(selected ? View.VISIBLE : View.GONE);
					break;
				}
			}
		};
	}
}
