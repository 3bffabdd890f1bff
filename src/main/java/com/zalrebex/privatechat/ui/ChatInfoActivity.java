/*
 * Shows and manages one private chat's details: its member list, its name, adding participants,
 * turning a one-to-one chat into a group, and leaving or deleting the chat. The chat is looked up
 * in PrivateGroupManager by the "group_id" extra, and members are read from that local store each
 * time the list is drawn; fillData rebuilds the rows on every resume and whenever a server member
 * refresh replies with "success". Adding members goes from the Add Participants row to
 * SelectContactActivity (request 123), then through onActivityResult and AddMembersTasks, which
 * sends the adds and then refreshes. fillData, onResume and onClick use the views that setupView
 * looks up, so setupView must have run before them.
 */
package com.zalrebex.privatechat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.sync.gson.SyncedPhone;
import com.zalrebex.privatechat.api.APIResponseListener;
import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateGroupMember;
import com.zalrebex.privatechat.utils.Connectivity;
import com.zalrebex.privatechat.utils.PrivateUIUtils;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactPhotoLoader;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.obj.dataitem.ContactDataItem;
import com.zalrebex.replyall.ui.ContactInfoActivity;
import com.zalrebex.replyall.ui.SelectContactActivity;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UserPhone;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own click listener for the name row, the create-group button and the leave/delete
 * button, all registered in setupView.
 */
public class ChatInfoActivity extends PrivateBaseActivity implements OnClickListener {

	private LinearLayout memberLayout;
	/**
	 * Chat id from the "group_id" extra; the group and its members are read again from the local
	 * store by this id.
	 */
	private String key_group_id;
	/**
	 * Loaded once in onCreate; onResume, fillData, getView and the dialogs branch on its type
	 * ("g", "1", "n") and read its name.
	 */
	PrivateGroup group;
	PrivateAPI privateAPI;
	private final String GA_TAG = "PvtConversationInfo";
	PrivateGroupManager pgmanager;
	CustomDialogs customDialogs = null;
	CustomDialogs customInputDialog = null;
	/**
	 * Placeholder whose phone is "Add new member". fillData makes a new one on each call and may
	 * append it to the list, and getView spots it by reference to draw the Add Participants row.
	 */
	PrivateGroupMember dummyGroupMember = null;
	Button mLeaveChatBtn;
	TextView grpMemberInfo;
	TextView createGrpMsg;
	/**
	 * Own number from the "account_username" preference, compared with member phones to find the
	 * "Me" row and the other member.
	 */
	String userPhone;
	Context mContext;
	private ImageLoader mImageLoader = null;
	Button mCreateGroupBtn;
	LinearLayout createGroupLayout;
	TextView groupNameTextView;
	TextView chatNameText;
	LinearLayout groupNameLayout;
	/**
	 * Checked against the trimmed name when a rename is confirmed.
	 */
	private final int MIN_LENGTH_GROUP_NAME = 5;
	/**
	 * Applied as a length filter on the rename dialog's input, so no more than 15 characters can
	 * be typed.
	 */
	private final int MAX_LENGTH_GROUP_NAME = 15;
	/**
	 * Starts true; only fillData changes it, and only for type "1" chats. A false value hides the
	 * create-group section.
	 */
	private boolean isAppUser = true;
	/**
	 * Set by a row's add-to-phonebook button; onResume clears the flag and passes addedContact to
	 * Utils.updateDbWithNewContact once the user comes back.
	 */
	private boolean isAddBtnClicked = false;
	private String addedContact = null;
	/**
	 * Set by fillData to the last member whose phone differs from userPhone, or to the group name
	 * for type "g"; the create-group click builds its contact from it.
	 */
	String anotherMember;

	GupShupContactManager mGupShupContactManager = null;
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android needs window features requested before any content is set, so this runs before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_activity_chat_info);
		mContext = ChatInfoActivity.this;
		userPhone = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "account_username");
		mPhotoLoader = new ContactPhotoLoader(mContext);
		mImageLoader = new ImageLoader(mContext);
		mGupShupContactManager = new GupShupContactManager(mContext);
		((TextView) findViewById(R.id.top_bar_text)).setText("Info");
		key_group_id = getIntent().getStringExtra("group_id");
		pgmanager = new PrivateGroupManager(mContext);
		group = pgmanager.getGroup(key_group_id);
		privateAPI = new PrivateAPI(ChatInfoActivity.this);
		privateAPI.addObservers(new APIResponseListener(){
			@Override
			public void onStart() {

			}

			@Override
			public void onError(Map<String, Object> result) {
			}

			@Override
			public void onFinish() {
				// Every refresh ends here, failed or not, so the add's progress indicator closes.
				endProgress();
			}

			@Override
			public void onSuccess(Map<String, Object> result) {
				// A "success" key redraws the members; an "error" key shows "errorReason" as a
				// toast when present; any other reply changes nothing.
				if(result.containsKey("success")) {
					fillData();
				}else if(result.containsKey("error")) {
					if(result.containsKey("errorReason")){
						Utils.showToastLong(ChatInfoActivity.this.mContext, (String)result.get("errorReason"), false);
					}
				}
			}

			@Override
			public void onConnectionFailure() {

			}
		});
		// The members are loaded from local storage right away and refreshed here; a "success"
		// reply redraws the list through fillData, and onFinish closes the progress indicator.
		privateAPI.fetchRoomMembers(group);
	}

	@Override
	protected void onResume() {

		// Returning from the phonebook insert screen: the flag is cleared first so the update runs
		// once per button press.
		if(isAddBtnClicked) {
			isAddBtnClicked = false;
			Utils.updateDbWithNewContact(mContext, addedContact);
		}
		// With no members stored there is nothing to list, so the screen closes. super.onResume is
		// still called, since Android requires it on every path.
		List<PrivateGroupMember> groupMembers = pgmanager.getMembersForGroup(key_group_id);
		if (groupMembers == null || groupMembers.size() == 0) {
			super.onResume();
			finish();
			return;
		}
		fillData();
		// Re-applies the button and the name each time the screen comes back. "g" hides the leave
		// button and shows the name, "1" shows a "Delete" button, and an empty name on any type
		// but "g" shows the "Set a name" hint.
		if(group != null) {
			if(group.getType().equals("g")) {
				mLeaveChatBtn.setVisibility(View.GONE);
				groupNameTextView.setText(group.getName());
			}else {
				if(group.getType().equals("1")) {
					mLeaveChatBtn.setVisibility(View.VISIBLE);
					mLeaveChatBtn.setText("Delete");
				}
				if(group.getName().length() > 0) {
					groupNameTextView.setText(group.getName());
				}else {
					groupNameTextView.setHint("Set a name");
				}
			}
		}
		super.onResume();
	}

	protected final void fillData() {
		// Read again on each call, so the list reflects the latest local store after a refresh or
		// a rename.
		List<PrivateGroupMember> groupMembers = pgmanager.getMembersForGroup(key_group_id);
		ContactDataItem cItem = null;
		// For "1" chats the loop keeps the last non-self member and asks the store whether that
		// number is an app user.
		if(group.getType().equals("1")) {
			for (PrivateGroupMember member : groupMembers) {
				if(!member.getPhone().equals(userPhone)) {
					anotherMember = member.getPhone();
					isAppUser = pgmanager.isAppUserCanonical(anotherMember);
				}
			}
		}
		if(group.getType().equals("g")) {
			anotherMember = group.getName();
		}
		if (groupMembers != null) {
			dummyGroupMember = new PrivateGroupMember("Add new member", null);
			boolean showAddMem =  PrivateUIUtils.ifDisplay(group,mContext,"showAdd");
			//Add Participants
			if(showAddMem && !groupMembers.get(groupMembers.size() - 1).getPhone().equals("Add new member") && !group.getType().equals("g")) {
				groupMembers.add(dummyGroupMember);
			}
			if (PrivateUIUtils.ifDisplay(group,mContext,"showDelete")) {
				mLeaveChatBtn.setVisibility(View.VISIBLE);
			}

			// Runs after the "showDelete" check, so a "g" chat always ends with the leave button
			// hidden.
			if(group.getType().equals("g")) {
				mLeaveChatBtn.setVisibility(View.GONE);
			}
			if(PrivateUIUtils.ifDisplay(group,mContext,"showLabel") || group.getType().equals("g")){
				groupNameLayout.setVisibility(View.VISIBLE);
			}
			// Three outcomes. A non-app-user one-to-one chat hides the section; otherwise
			// ifDisplay "showCreateGrp" shows it, naming the other member; anything else hides it.
			// With a phonebook match the text reads "This will include <display name> and you",
			// otherwise "This will include you and <number>".
			if(group.getType().contains("1") && isAppUser == false) {
				createGroupLayout.setVisibility(View.GONE);
			}else if(PrivateUIUtils.ifDisplay(group,mContext,"showCreateGrp")) {
				for (PrivateGroupMember member : groupMembers) {
					if(!member.getPhone().equals(userPhone)) {
						anotherMember = member.getPhone();
						cItem = Utils.findContact(mContext,anotherMember);
					}
				}
				createGroupLayout.setVisibility(View.VISIBLE);
				if(cItem != null)
					createGrpMsg.setText("This will include " + cItem.getDisplayName() + " and you");
				else
					createGrpMsg.setText("This will include you and " + anotherMember);
			}else if(group.getType().equals("g")){
				createGroupLayout.setVisibility(View.GONE);
			}else
				createGroupLayout.setVisibility(View.GONE);

			// Old rows are removed first so repeated calls do not stack duplicate rows.
			memberLayout.removeAllViews();
			LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (final PrivateGroupMember member : groupMembers) {
				View m = getView(member, mInflater);
				memberLayout.addView(m);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 123 is the request code of the Add Participants picker. A null intent means no selection
		// came back, so no progress is started and nothing is sent.
		if (requestCode == 123) {
			if(data != null){	
				// Closed by endProgress in the onCreate listener's onFinish once the refresh sent
				// by onPostExecute ends.
				startProgress();
				new AddMembersTasks(data).execute();
			}	
		}
	}
	/**
	 * Sends add requests for a picker result in the background, then asks for a fresh member list
	 * on the main thread.
	 */
	private final class AddMembersTasks extends AsyncTask<Void, Void, Object>{

		private final Intent data;
		public AddMembersTasks(Intent data) {
			this.data = data;
		}

		@Override
		protected Object doInBackground(Void... params) {
			// Two copies of the current member phones: the list feeds the single-contact check,
			// the set filters the multi-contact path.
			List<PrivateGroupMember> pgmembers = pgmanager.getMembersForGroup(key_group_id);
			ArrayList<String> contactList = new ArrayList<String>();
			for(int c = 0;c < pgmembers.size();c++) {
				contactList.add(pgmembers.get(c).getPhone());
			}
			HashSet<String> phoneNosSet    = new HashSet<String>();
			for (int p = 0; p < pgmembers.size(); p++) {
				phoneNosSet.add(pgmembers.get(p).getPhone());

			}
			// This local API shadows the field, so adds made below report to this listener, while
			// onPostExecute uses the field and its onCreate listener.
			PrivateAPI privateAPI = new PrivateAPI(ChatInfoActivity.this.mContext);
			privateAPI.addObservers(new APIResponseListener(){
				@Override
				public void onStart() {

				}

				@Override
				public void onError(Map<String, Object> result) {


				}

				@Override
				public void onFinish() {

				}

				@Override
				public void onSuccess(Map<String, Object> result) {
					// The refresh that onPostExecute sends can reach the server before this add,
					// so the list is refreshed again once the add has been stored.
					ChatInfoActivity.this.privateAPI.fetchRoomMembers(group);
				}

				@Override
				public void onConnectionFailure() {

				}
			});

			if(data.hasExtra("member")){
				// The checks below may show a dialog, which only the main thread can do; posted
				// before onPostExecute, the add still goes out before the refresh.
				runOnUiThread(new Runnable() {
					public void run() {
						Contact memKey = data.getParcelableExtra("member");

						// Only a null status goes on to number validation and the add; any other
						// status sends nothing.
						String status = UtilsUI.checkNumber(mContext, contactList, (Contact)data.getParcelableExtra("member"), "chat");

						if(status == null) {
							UserPhone userPhone = UserPhone.validateContactPhone(mContext, memKey);
							boolean isValidNumber = userPhone.isValid();
							// The corrected number from validation, not the raw contact phone, is
							// what the server receives.
							String correctedNumber = userPhone.getCnPhone();
							if(!isValidNumber) {
								UtilsUI.showErrorDialog(mContext, memKey.getPhone(), "chat");
								// An invalid number sends no add; onPostExecute still refreshes.
								return;
							}
							privateAPI.addMemberToRoom(
									group.getMembersUrl(), key_group_id, correctedNumber);
						}
					}
				});
			}


			if(data.hasExtra("member_list")){
				// Own number is put in the set so picking yourself sends no add. The set is not
				// updated inside the loop, so it filters against existing members and you only.
				phoneNosSet.add(SharedPrefrencesUtils.getStringSharedPreferences(mContext, "account_username"));

				ArrayList<Contact> arrayList = data.getParcelableArrayListExtra("member_list");
				if(arrayList != null){
					for (Contact contact : arrayList) {
						long phoneID = contact.getPhoneID();
						// Contacts with phone id -1 are skipped; each remaining canonical number
						// not already in the set gets its own add request.
						if(phoneID != -1){
							String canonical = mGupShupContactManager.getCanonicalPhoneByPhoneId(phoneID);
							if(!phoneNosSet.contains(canonical)){
								privateAPI.addMemberToRoom(group.getMembersUrl(), key_group_id, canonical);	
							}					
						}
					}
				}				


			}

			// The result is ignored by onPostExecute; it only has to be returned.
			return new Object();

		}
		@Override
		protected void onPostExecute(Object result) {

			// Uses the activity's API, so the reply goes through the onCreate listener: fillData
			// on success and endProgress on finish.
			privateAPI.fetchRoomMembers(group);

			// The picker can ask for this screen to close; the refresh has already been sent by
			// then.
			if(data.hasExtra("isFinish")) {
				finish();
			}
		}

	}


	ContactPhotoLoader mPhotoLoader;



	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setupView() {
		// Looks up every view the other methods use, then sets the starting button and name state
		// by type: "1" gets "Delete", "g" hides the button, and other types show it with its
		// layout text.
		memberLayout = (LinearLayout) findViewById(R.id.chat_info_layout_members);
		mLeaveChatBtn = (Button) findViewById(R.id.chat_info_just_leave_chat);
		grpMemberInfo = (TextView) findViewById(R.layout.private_group_member_list_item);
		createGrpMsg = (TextView) findViewById(R.id.create_grp_msg_text);
		mCreateGroupBtn = (Button) findViewById(R.id.chat_info_create_group);
		createGroupLayout = (LinearLayout) findViewById(R.id.create_group_msg_layout);
		groupNameTextView = (TextView) findViewById(R.id.chat_info_pvt_name_text);
		chatNameText = (TextView)findViewById(R.id.chat_info_pvt_name);
		groupNameLayout = (LinearLayout) findViewById(R.id.pvt_name_layout);
		// Both the name text and its surrounding row open the rename dialog through onClick.
		groupNameTextView.setOnClickListener(this);
		groupNameLayout.setOnClickListener(this);
		if(group != null) {
			if(group.getType().equals("1")) {
				mLeaveChatBtn.setVisibility(View.VISIBLE);
				mLeaveChatBtn.setText("Delete");
			}else if(group.getType().equals("g")){
				mLeaveChatBtn.setVisibility(View.GONE);
			}else{
				mLeaveChatBtn.setVisibility(View.VISIBLE);
			}
			if(group.getType().equals("g"))
				groupNameTextView.setText(group.getName());
			else{
				if(group.getName().length() > 0) {
					groupNameTextView.setText(group.getName());
				}else {
					groupNameTextView.setHint("Set a name");
				}
			}
		}
		mLeaveChatBtn.setOnClickListener(this);
		mCreateGroupBtn.setOnClickListener(this);
	}

	/**
	 * Builds one row: the placeholder becomes an Add Participants button, the user's own row shows
	 * "Me", and other members show a phonebook name, a synced profile name, or the bare number.
	 */
	private View getView(final PrivateGroupMember member, LayoutInflater mInflater) {
		View convertView = mInflater.inflate(R.layout.private_group_member_list_item, null);
		TextView tvUsername = (TextView) convertView.findViewById(R.id.private_group_member_list_item_name);
		ImageView senderImage = (ImageView)convertView.findViewById(R.id.private_group_member_list_item_avatar);

		// Reference comparison: only the placeholder made by the latest fillData call matches.
		if (member == dummyGroupMember && !group.getType().equals("g")) {
			senderImage.setVisibility(View.GONE);
			tvUsername.setText("Add Participants");
			tvUsername.setGravity(Gravity.CENTER);
			tvUsername.setPadding(0, 0, 0, 0);
			tvUsername.setBackgroundResource(R.drawable.xml_button_top_bar_pv_gp);

			// The type is read again from the store. The picker gets the current members minus
			// your own number as "existing_members".
			final String type = pgmanager.getGroup(key_group_id).getType();
			List<PrivateGroupMember> pgmembers = pgmanager.getMembersForGroup(key_group_id);
			final ArrayList<String> contactList = new ArrayList<String>();
			for(PrivateGroupMember singleMember : pgmembers) {
				contactList.add(singleMember.getPhone());
			}
			String loggedUserName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "account_username");
			contactList.remove(loggedUserName);

			tvUsername.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Types "n" and "1" open the same picker, differing only in the
					// info_activity_n or info_activity_1 extra; other types open nothing. The
					// result comes back to onActivityResult with code 123.
					if(type.equalsIgnoreCase("n")) {
						Intent addIntent = new Intent(mContext, SelectContactActivity.class);
						addIntent.putExtra("publicExceptAppUsers", true);
						addIntent.putStringArrayListExtra("existing_members", contactList);
						addIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						addIntent.putExtra("info_activity_n", true);
						addIntent.putExtra("showTitleBar", true);
						addIntent.putExtra("fromPrivate", true);
						addIntent.putExtra("showTabs", false);
						addIntent.putExtra("whatToDisplay", "privateGroupUsers");
						startActivityForResult(addIntent, 123);
						ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.ADD_MEMBER_CLICKED, type);
					}else if(type.equalsIgnoreCase("1")) {
						Intent addIntent = new Intent(mContext, SelectContactActivity.class);
						addIntent.putExtra("publicExceptAppUsers", true);
						addIntent.putStringArrayListExtra("existing_members", contactList);
						addIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						addIntent.putExtra("info_activity_1", true);
						addIntent.putExtra("showTitleBar", true);
						addIntent.putExtra("fromPrivate", true);
						addIntent.putExtra("showTabs", false);
						addIntent.putExtra("whatToDisplay", "privateGroupUsers");
						startActivityForResult(addIntent, 123);
						ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.ADD_MEMBER_CLICKED, type);
					}
				}
			});
		}
		else {
			if (convertView != null) {
				// Tapping any real member row opens ContactInfoActivity for that phone; a failure
				// to start it is swallowed.
				OnClickListener showContactInfo = new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(mContext, ContactInfoActivity.class);
							intent.putExtra("contact_phone", member.getPhone());
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							mContext.startActivity(intent);
						}catch(Exception e) {
							// opening the contact info is best effort
						}
					}
				};
				convertView.setOnClickListener(showContactInfo);
			}
			tvUsername.setBackgroundDrawable(null);
			if (member.getPhone().equals(userPhone)) {
				tvUsername.setText("Me");
				UtilsUI.setProfilePic(mContext, senderImage);

			} else {

				// In "g" chats every other member's row shows the group name, not a contact name.
				if(group.getType().equals("g"))
					tvUsername.setText(group.getName());
				else{
					// A phonebook match supplies the name and photo. Otherwise the synced profile
					// name goes on top with the number below it, the synced image URL is loaded,
					// and an add-to-phonebook button appears.
					ContactDataItem cItem = Utils.findContact(mContext, member.getPhone());
					String realName = "";
					if(cItem != null) {
						tvUsername.setText(cItem.getDisplayName());
						mPhotoLoader.loadPhoto(senderImage, cItem.getImageResource());
					}else {
						SyncedPhone syncedPhone = SyncedPhone.buildFromPhone(mContext, member.getPhone());
						TextView tvRealName = (TextView) convertView.findViewById(R.id.private_group_member_list_item_real_name);
						String maskedPhone = member.getPhone();
						realName = syncedPhone != null ? syncedPhone.getUserRealName() : ""; 
						if(realName != null && realName.length() > 0) {

							tvUsername.setText(realName);
							tvRealName.setVisibility(View.VISIBLE);
							tvRealName.setText(maskedPhone);

						}else{
							tvUsername.setText(maskedPhone);
						}

						if(syncedPhone != null) {
							String groupImageUrl = syncedPhone.getGroupImageUrl();
							mImageLoader.DisplayImage(groupImageUrl, senderImage);
						}
						final String contactName = realName;
						Button btnAddToPhonebook = (Button)convertView.findViewById(R.id.private_group_member_list_item_add);
						btnAddToPhonebook.setVisibility(View.VISIBLE);

						btnAddToPhonebook.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The flag and addedContact keep the raw phone; only the copy sent
								// to the contacts app is normalised. For example "12-345" becomes
								// "+12345": the "+" is added first, then dashes are stripped.
								String phoneNo = member.getPhone();
								isAddBtnClicked = true;
								addedContact  = phoneNo;
								if(!phoneNo.startsWith("+"))
									phoneNo = "+"+phoneNo;

								phoneNo = phoneNo.contains("-")?  phoneNo.replace("-", ""): phoneNo;

								// Opens the system contact insert screen prefilled with the synced
								// name (possibly empty) and the number as a mobile phone.
								Intent mIntentAddToPhonebook = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
								mIntentAddToPhonebook.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
								mIntentAddToPhonebook.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNo);
								mIntentAddToPhonebook.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) ;
								startActivity(mIntentAddToPhonebook);
							}
						});
					}
				}

			}
		}
		return convertView;
	}
	@Override
	public void onClick(View v) {

		// Rename is offered only when the type does not contain "g". The dialog opens with the
		// current trimmed name and is limited to one line of at most MAX_LENGTH_GROUP_NAME
		// characters.
		if (v.getId() == R.id.pvt_name_layout || v.getId() == R.id.chat_info_pvt_name_text) {
			String oldName = "";
			if (groupNameTextView != null) {
				oldName = groupNameTextView.getText().toString().trim();
			}
			if(!group.getType().contains("g")) {
				customInputDialog = new CustomDialogs(mContext.getString(R.string.title_change_chat_name), mContext.getString(R.string.body_change_chat_name),
						oldName, this, chatNameChangeListener, "group_name");

				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(MAX_LENGTH_GROUP_NAME);
				EditText viewUserInput = (EditText)customInputDialog.findViewById(R.id.input_confirm);
				viewUserInput.setFilters(FilterArray);
				viewUserInput.setLines(1);
				viewUserInput.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
				customInputDialog.show();
			}
		}
		// Turns the chat into a group: the other member becomes a Contact named from the
		// phonebook, or by number, and is passed as the only existing member. Nothing opens while
		// anotherMember is null.
		if (R.id.chat_info_create_group == v.getId()) {

			ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.P2P_TO_GROUP, group.getName());

			Intent mStartChat = new Intent(mContext, SelectContactActivity.class);
			if(anotherMember != null){
				ContactDataItem cItem = Utils.findContact(mContext, anotherMember);
				Contact c = new Contact(anotherMember);
				if (cItem != null) {
					c.setName(cItem.getDisplayName());			
				}else{
					c.setName(anotherMember);			
				}
				mStartChat.putExtra("contact", c);

				ArrayList<String> contactList = new ArrayList<String>();
				contactList.add(c.getPhone());
				mStartChat.putExtra("info_activity_1", true);
				mStartChat.putExtra("showTitleBar", true);
				mStartChat.putExtra("showTabs", false);
				mStartChat.putStringArrayListExtra("existing_members", contactList);
				mStartChat.putExtra("fromPrivate", true);
				mStartChat.putExtra("whatToDisplay", "privateGroupUsers");
				mStartChat.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mStartChat);
			}
		}
		// Type "1" asks to delete and type "n" asks to leave and delete; both dialogs carry the
		// "delete_chat" flag that customListener checks.
		if (R.id.chat_info_just_leave_chat == v.getId()) {
			if(group != null) {
				if(group.getType().equals("1")) {
					customDialogs = new CustomDialogs(mContext.getString(R.string.title_delete_chat),mContext.getString(R.string.body_delete_chat),
							this, customListener, "delete_chat");
				}else if(group.getType().equals("n")) {
					customDialogs = new CustomDialogs(mContext.getString(R.string.title_leave_delete_chat),mContext.getString(R.string.body_leave_delete_chat ),
							this, customListener, "delete_chat");
				}
			}
			customDialogs.show();

		}
	}

	OnClickListener customListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Yes on the leave/delete dialog. When offline it shows a toast, closes the dialog and
			// sends nothing.
			if (v.getId() == R.id.btn_yes_ynd) {
				if (!Connectivity.isConnected(mContext)) {
					Utils.showToastLong(mContext, mContext.getString(R.string.toast_error_connection), false);
					if (customDialogs != null && customDialogs.isShowing()) {
						customDialogs.dismiss();
					}
					return;
				}
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.LEAVE_AND_DELETE_CLCIKED, group.getName());

				if (customDialogs != null && customDialogs.isShowing()) {
					customDialogs.dismiss();
				}
				if(customDialogs.getFlag().equals("delete_chat")) {
					PrivateAPI api = new PrivateAPI(mContext);
					api.addObservers(new APIResponseListener(){

						@Override
						public void onStart() {
						}

						@Override
						public void onError(Map<String, Object> result) {
							endProgress();
							if(result != null && result.containsKey("error")){
								Utils.showDialog(mContext, getString(R.string.dialog_header_connection_error), getString(R.string.dialog_body_connection_error));
							}
						}

						@Override
						public void onFinish() {
							endProgress();
						}

						@Override
						public void onSuccess(Map<String, Object> result) {
							// Any success callback closes the screen with result code 1, after
							// showing "errorReason" when the reply carries an error instead of
							// "success".
							endProgress();
							if(!result.containsKey("success")){
								if(result.containsKey("error")) {
									if(result.containsKey("errorReason")){
										Utils.showToastLong(mContext, (String)result.get("errorReason"), false);
									}
								}
							}
							Intent in = new Intent();
							setResult(1,in);
							finish();
						}
						@Override
						public void onConnectionFailure() {
							endProgress();
							showNoConnError();
						}

					});
					// Asks the server to remove the chat for this user, identified by the members
					// URL, the chat id and userPhone.
					api.deleteRoom(group.getMembersUrl(), group.getId(), userPhone);					
				}
			}
		}
	};

	OnClickListener chatNameChangeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Confirming a rename closes the dialog before validating. A leading digit is rejected
			// first, then the name must pass Utils.verifyAlphaNumericUnderscore and have at least
			// 5 characters after trimming; "abc", for example, fails on length (3 < 5).
			if (v.getId() == R.id.btn_yes_ycd) {
				if (customInputDialog != null) {
					customInputDialog.cancel();
				}
				if (customInputDialog.getFlag().equals("group_name")) {
					String chatName = customInputDialog.getUserInput();
					if(chatName.length() > 0 && Character.isDigit(chatName.charAt(0))) {
						CustomDialogs alert = new CustomDialogs(
								"Invalid chat name","Name should begin with an alphabet. Pls re-try.",ChatInfoActivity.this);
						alert.show();
					}
					else {
						if (!Utils.verifyAlphaNumericUnderscore(chatName) || chatName.trim().length() < MIN_LENGTH_GROUP_NAME) {
							CustomDialogs alert = new CustomDialogs(
									"Invalid Information",
									"Please enter valid chat name",ChatInfoActivity.this);
							alert.show();

						} else {
							// A valid name is written to the local store and shown at once; no
							// server call is made here.
							pgmanager.updateGroupNameForGroup(group.getId(),chatName);
							groupNameTextView.setText(chatName);
						}
					}

				}
			}
		}

	};
	@Override
	public final String getCurrentScreen() {
		// Reports this screen to tracking under the GA_TAG name.
		return GA_TAG;
	}

}
