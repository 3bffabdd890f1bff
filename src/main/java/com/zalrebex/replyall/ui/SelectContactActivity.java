/*
 * Shows a contact picker whose options (title bar, tabs, group-chat mode, existing members, what
 * to list) come from the launching intent. A cursor adapter binds each row's name, photo, number,
 * type, badge and checkbox, and keeps the chosen contacts in mSelectedContacts, keyed by simple
 * phone. Rows for existing members are forced checked and cannot be added again. Save merges the
 * chosen contacts with the existing members, then either returns them with result code 123 or
 * opens DummyChatActivity for an n-n chat. updateTitle enables Save from the selection count.
 */
package com.zalrebex.replyall.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.sync.gson.SyncedPhone;
import com.zalrebex.privatechat.ui.DummyChatActivity;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.adapters.ContactCursorAdapter;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactPhotoLoader;
import com.zalrebex.replyall.obj.dataitem.ContactDataItem;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectContactActivity extends BaseContactsActivity {
	private Button mButtonSave = null;
	private Button mButtonCancel = null;
	/**
	 * When true, Save needs at least two chosen contacts instead of one.
	 */
	private boolean mIsGroupChat = false;
	/**
	 * Phone numbers from the "existing_members" extra; their rows are locked as checked, and they
	 * are appended to the list Save returns.
	 */
	ArrayList<String> mMemberList;	
	/**
	 * These flags are static; each launch sets them again from its own intent.
	 */
	static boolean INFO_ACTIVITY_n = false; 
	static boolean INFO_ACTIVITY_1 = false; 
	
	@Override
	public
	final void setupView() {
		super.setupView();
		mTitleBar =  (TextView) findViewById(R.id.title_bar_text);
		mTitleBar.setText("Add Contacts");
		mBtnCancelSearch = (Button) findViewById(R.id.title_bar_btn_cancel_search); 
		mBtnCancelSearch.setVisibility(View.INVISIBLE);		
		mListView = (ListView) findViewById(R.id.contacts_list_view);
		
		findViewById(2131231242).setVisibility(View.VISIBLE);
		mButtonSave = (Button) findViewById(R.id.contact_settings_save_btn);
		// Save starts disabled; updateTitle turns it on once enough contacts are chosen.
		mButtonSave.setEnabled(false);
		mButtonCancel = (Button) findViewById(R.id.contact_settings_cancel_btn);
	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.select_contacts_screen);
		Intent i = getIntent();
		// Each field is overwritten only when its extra is present; otherwise it keeps the value
		// it already had.
		if (i.hasExtra("fromPrivate")){
			mFromPrivate = i.getBooleanExtra("fromPrivate", false);
		}
		if (i.hasExtra("whatToDisplay")){
			mWhatToDisplay = i.getStringExtra("whatToDisplay");
		}
		
		if (i.hasExtra("showTitleBar")){
			mShowTitleBar = i.getBooleanExtra("showTitleBar", true);
		}		
		if (i.hasExtra("isGroupChat")){
			mIsGroupChat = i.getBooleanExtra("isGroupChat", false);
		}		
		// These flags depend only on whether the extras exist, not on their values.
		INFO_ACTIVITY_n = i.hasExtra("info_activity_n");
		INFO_ACTIVITY_1 = i.hasExtra("info_activity_1");
		if (i.hasExtra("existing_members")){
			mMemberList = i.getStringArrayListExtra("existing_members");
		}		
		if (i.hasExtra("showTabs")){
			mShowTabs = i.getBooleanExtra("showTabs", false);
		}
		
		// Title, divider and button bar are hidden together only when the screen is opened from
		// private chat with the title bar off; in every other case all three are shown.
		if (mFromPrivate && !mShowTitleBar){
			mTitleBar.setVisibility(View.GONE);
			
			View v1 = this.findViewById(R.id.title_search_divider);
			v1.setVisibility(View.GONE);
			
			View v2 = this.findViewById(R.id.contact_settings_button_barcontainer);
			v2.setVisibility(View.GONE);
		} else {
			mTitleBar.setVisibility(View.VISIBLE);
			
			View v1 = this.findViewById(R.id.title_search_divider);
			v1.setVisibility(View.VISIBLE);
			
			View v2 = this.findViewById(R.id.contact_settings_button_barcontainer);
			v2.setVisibility(View.VISIBLE);			
		}
		
		mButtonCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public final void onClick(View v) {
				SelectContactActivity.this.finish();				
			}
		});

		mBtnCancelSearch.setOnClickListener(new View.OnClickListener()
    	{
    		public final void onClick(View v)
    		{
    			((EditText)findViewById(R.id.contact_search_box)).setText("");
    		}
    	});

		
		mButtonSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				StringBuffer contactListName = new StringBuffer();
				ArrayList<Contact> contactList = new ArrayList<Contact>();
				if(mAllContactsAdapter != null){
					// Chosen contacts come first, in map iteration order, with each name followed
					// by ", ".
					for(Map.Entry<String, Contact> entry:mAllContactsAdapter.mSelectedContacts.entrySet()){
						Contact savedContact=entry.getValue();
						contactListName.append(savedContact.getName()+", ");
						contactList.add(savedContact);
					}
				}
				
				Intent i = new Intent();
				getParent();
				// Existing members are appended after the chosen contacts, using the contact's
				// display name if Utils.findContact finds one and the raw phone number otherwise.
				if ( mMemberList != null){
					for (String memberPhone:mMemberList){
						ContactDataItem memberContact = Utils.findContact(mContext, memberPhone);
						Contact c = new Contact(memberPhone);
						if (memberContact != null){
							c.setName(memberContact.getDisplayName());
							contactListName.append(memberContact.getDisplayName()+", ");
						} else {
							c.setName(memberPhone);
							contactListName.append(memberPhone+", ");
						}
						
						contactList.add(c);
					}
				}
				// Removes the second-to-last character, the final comma: "Ann, Bo, " has length 9,
				// so index 7 is deleted, giving "Ann, Bo ".
				int extraComma = contactListName.length();
				if (extraComma > 0){
					contactListName = contactListName.deleteCharAt(extraComma - 2);
				}
				// The info_activity_n route wins over info_activity_1; mWhatToDisplay is read only
				// when INFO_ACTIVITY_1 is set, and must then be non-null.
				if ( INFO_ACTIVITY_n ){
					i.putParcelableArrayListExtra("member_list", contactList);
					setResult(123, i);
					finish();
					INFO_ACTIVITY_n = false;	//Reset it
				} else if ( INFO_ACTIVITY_1 && mWhatToDisplay.equals("privateGroupUsers")) {
					i = new Intent(mContext, DummyChatActivity.class);
					i.putParcelableArrayListExtra("member_list", contactList);
					i.putExtra("conversation_type", "n-n");
					i.putExtra("selected_contact_name", contactListName.toString());
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);					
					startActivityForResult(i, RETURN_FROM_DUMMYCHAT);
					INFO_ACTIVITY_1 = false;
				} else {
					i.putParcelableArrayListExtra("member_list", contactList);
					setResult(123, i);
					finish();
				}
			}
		});
		// The same marker is set again in onResume, before super.onResume runs.
		mCurrentActivity = "SearchContactActivity";

		mPhotoLoader = new ContactPhotoLoader(this);
		
		// The list uses the thumbnail row layout and shows what mWhatToDisplay selects.
		setupListView(mListView, R.layout.contact_list_item_thumb, null, mWhatToDisplay);	
		
		((ListView) findViewById(R.id.contacts_list_view)).requestFocus();

		if (mShowTabs){
			mTabsLayout.setVisibility(View.VISIBLE);
		} else {
			mTabsLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		mCurrentActivity = "SearchContactActivity";
		// Analytics tag set before super.onResume() runs.
		GA_TAG = "SelectContacts";
		super.onResume();
	}
	
	@Override
	public final void updateTitle() {
		// Example: with one contact chosen in group-chat mode, the count is 1, which is not more
		// than 1, so Save stays disabled; outside group chat the same count enables it.
		int noContactsSelected = 0;

		if ( mAllContactsAdapter != null && mAllContactsAdapter.mSelectedContacts != null )
			noContactsSelected = mAllContactsAdapter.mSelectedContacts.size();
		
		noContactsSelected += 0;
		
		if (noContactsSelected > 0){
			if ( mIsGroupChat ) {
				if (noContactsSelected > 1){
					// Enable the button here
					mButtonSave.setEnabled(true);
				} else {
					// Disable it here
					mButtonSave.setEnabled(false);
				}
			} else {
				// Enable the button here
				mButtonSave.setEnabled(true);	
			}
		} else {
			// Disable it here
			mButtonSave.setEnabled(false);
		}
		
		super.updateTitle();
	}

	@Override
	public final ContactCursorAdapter createContactCursor(GupShupContactManager.DISPLAY_USERS people,
			int viewResId, Cursor cursor) {
		String[] fromColumns = new String[] {
				"contact_id", "display_name", "photo_id", "data1", "data2", "_id" };



		// View ids that bindView receives as columnIndex; each case below fills one of them.
		int[] toViews = {
				R.id.contacts_name,
				R.id.contact_photo,	
				R.id.contact_number, 		
				R.id.contact_type,
				R.id.contact_select,
				R.id.is_gs_user
		};
		return new ContactCursorAdapter(this, viewResId, cursor, toViews) {
			
			// Caches the group name per phone id so SyncedPhone is looked up once per id; empty
			// names are cached, null results are not.
			Map<Long, String> gsGroupNames = new HashMap<Long, String>();
			// Selections are keyed by simple phone, so adding a number twice keeps one entry and
			// removing an absent one does nothing.
			public final void addSelectedPhnNum(Contact number){
				if(!mSelectedContacts.containsKey(number.getSimplePhone())){
					mSelectedContacts.put(number.getSimplePhone(), number);
				}
			}

			public final void removeSelectedPhnNum(Contact number) {
				if(mSelectedContacts.containsKey(number.getSimplePhone())){
					mSelectedContacts.remove(number.getSimplePhone());
				}
			}
			
			@Override
			public final Contact getItem(int position) {
				Contact contact = super.getItem(position);
				return contact;
			}

			/** {@inheritDoc} */
			@Override
			public final void bindView(View view, int columnIndex, final Cursor cursor,
					final Contact contact) {
				if(contact != null){			
					switch (columnIndex) {
					case R.id.contact_number:
						final TextView tvContactNumber = (TextView) view;
						final String contactNumber = contact.getPhone();			
						tvContactNumber.setText(contactNumber);
		
						break;
					case R.id.contact_photo:
						final ImageView ivContactPhoto = (ImageView) view;
						final long imageUri = contact.getImageResource();
		
						mPhotoLoader.loadPhoto(ivContactPhoto, imageUri);
						break;
					case R.id.contacts_name:
						final TextView tvContactName = (TextView) view;
						String contactName = contact.getName();
						// The group-name format is filled with an empty group and then cut at "
						// <font" to leave only the name part; the resource string must contain "
						// <font" or substring fails.
						String message = String.format(SelectContactActivity.this.mContext.getString(R.string.str_contacts_group_name), contactName, "");
		
						message = message.substring(0, message.indexOf(" <font"));
						String tempGroupName;
		
						// A cached non-empty group name uses the group format; a cached empty one
						// uses the plain people format.
						if (gsGroupNames.containsKey(contact.getPhoneID())) {
		
							tempGroupName = gsGroupNames.get(contact.getPhoneID());
							if ((tempGroupName != null) && (tempGroupName.length() > 0)) {
								tvContactName.setText(Html.fromHtml(String.format(SelectContactActivity.this.mContext.getString(R.string.str_contacts_group_name), contactName,tempGroupName)));
		
		
							} else {
		
								tvContactName.setText(Html.fromHtml(String.format(SelectContactActivity.this.mContext.getString(R.string.str_contacts_people_name), contactName)));
							}
						} else {
							// Not cached yet: looked up now. A null group name falls back to the
							// trimmed message and stays uncached, so the lookup repeats on the
							// next bind.
							SyncedPhone phone = SyncedPhone.buildFromPhoneId(SelectContactActivity.this.mContext, contact.getPhoneID());
		
							tempGroupName = phone.getGroupName();
							if (tempGroupName != null) {
		
								gsGroupNames.put(contact.getPhoneID(), tempGroupName);
		
								if (tempGroupName.length() > 0) {
		
									tvContactName.setText(Html.fromHtml(String.format(SelectContactActivity.this.mContext.getString(R.string.str_contacts_group_name), contactName,tempGroupName)));			
		
								} else {
		
									tvContactName.setText(Html.fromHtml(String.format(SelectContactActivity.this.mContext.getString(R.string.str_contacts_people_name), contactName)));
		
								}
							} else 
								tvContactName.setText(Html.fromHtml(message));
		
						}
		
						break;
					case R.id.contact_type:
						int type = contact.getPhoneType();
						((TextView)view).setText(type);
						break;
					case R.id.is_gs_user:
						ImageView ivBadge = (ImageView) view;					
				
						// Types 1, 2 and 3 each show their own badge; any other value hides the
						// badge but keeps its space.
						int userType = getUserType(contact.getPhoneID());
						if(userType == 1)
						{
							ivBadge.setVisibility(View.VISIBLE);
							ivBadge.setImageResource(R.drawable.v_badge_small);							
						}
						else if(userType == 2)
						{
							ivBadge.setVisibility(View.VISIBLE);
							ivBadge.setImageResource(R.drawable.b_badge_small);
						}
						else if(userType == 3)
						{
							ivBadge.setVisibility(View.VISIBLE);
							ivBadge.setImageResource(R.drawable.v_badge_private_small);
						}
						else
						{
							ivBadge.setVisibility(View.INVISIBLE);
						}
						break;
					case R.id.contact_select:
						// Checked state starts from the selection map; the member loop further
						// down can still force it to checked.
						if(mSelectedContacts.containsKey(contact.getSimplePhone())){
							((CheckBox)view).setChecked(true);
						} else {
							((CheckBox)view).setChecked(false);
						}
						((CheckBox)view).setOnClickListener(new View.OnClickListener() {			
							@Override
							public void onClick(View v) {
								// Each member phone has '+' and '-' removed and counts as a match
								// if it contains the contact's simple phone, or that phone without
								// its leading zero. Example: "+91-98765" becomes "9198765", and
								// contact "098765" becomes "98765", which matches.
								boolean dontAddMember = false;
								if ( mMemberList != null ){
									for (String phone:mMemberList){
										if (phone.contains("+")){
											phone = phone.replace("+", "");
										}
										if (phone.contains("-")){
											phone = phone.replace("-", "");
										}
										if (contact.getSimplePhone().startsWith("0")){
											final String tempStr = contact.getSimplePhone().replaceFirst("0", "");
											if(phone.contains(tempStr))
											{
												dontAddMember = true;
												((CheckBox)v).setChecked(true);
											}
										}
										if (phone.contains(contact.getSimplePhone())){
											dontAddMember = true;
											((CheckBox)v).setChecked(true);
										}										
									}	
								}								
								
								// A match leaves the selection unchanged and shows a dialog;
								// otherwise the tick adds or removes the contact and the handler
								// is sent message 0.
								if ( !dontAddMember ){
									if(((CheckBox)v).isChecked()){
										addSelectedPhnNum(contact);
									} else {
										removeSelectedPhnNum(contact);
									}
									SelectContactActivity.this.mHandler.sendEmptyMessage(0);	
								} else {
									Utils.showDialog(SelectContactActivity.this.mContext, "Participant already added", "Already Added");
								}							
							}
						});
						// The same matching as the click handler, applied at bind time so existing
						// members always appear checked.
						if (mMemberList != null){
							for (int i=0; i< mMemberList.size(); i++){
								String phone = mMemberList.toArray()[i].toString();
								if (phone.contains("+")) {
									phone = phone.replace("+", "");
								}
								if (phone.contains("-")) {
									phone = phone.replace("-", "");
								}	
								if (contact.getSimplePhone().startsWith("0")){
									final String tempStr = contact.getSimplePhone().replaceFirst("0", "");
									if(phone.contains(tempStr))
									{
										((CheckBox)view).setChecked(true);
									}
								}
								
								if ( phone.contains(contact.getSimplePhone()) ){
									((CheckBox)view).setChecked(true);
								}
								
							}				
						}
					}
				}
			}
		};
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true lets the options menu be shown after its background is set.
		UtilsUI.setMenuBackground(getLayoutInflater());
		return true;
	}
		
}
