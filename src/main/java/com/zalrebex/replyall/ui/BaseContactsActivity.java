/*
 * Base activity for the contact-list screens. setupView finds the shared views (tabs, search box,
 * list and a header with the last-sync time) and wires their listeners. setupListView then asks
 * the contact manager for a cursor of one display type and passes it to createContactCursor, the
 * hook that builds the adapter. Two adapters are kept, one for the "All" tab and one for the "On
 * App" tab, and typing in either search box reruns both queries through performSearchON. Sync
 * start and complete broadcasts are registered in onResume and unregistered in onPause; on
 * completion a handler rebuilds the adapters and replays the tab clicks. Search state and the
 * selected tab are static, so they are shared by every instance.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.GupShupContactManager.DISPLAY_USERS;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.privatechat.ui.ChooseContactActivity;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.adapters.ContactCursorAdapter;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactPhotoLoader;
import com.zalrebex.replyall.contacts.SyncContacts;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @class BaseContactsActivity
 * This is base class for All contact list activities and child classes of 
 * this class will change the appearance of base class.
 * 
 */
public class BaseContactsActivity extends BaseActivity {
	
	/**
	 * Used as the log tag and as part of the label of the sync analytics event.
	 */
	static String TAG = "BaseContactsActivity";
	
	// when child activity extends from this class it should initialized these variables
	protected static String mCurrentActivity = null, GA_TAG = null;
	/**
	 * Request code that onActivityResult checks; a result for it finishes both this activity and
	 * its parent.
	 */
	protected static int RETURN_FROM_DUMMYCHAT = 123;

	// whether the "All" tab is the selected one
	static boolean sOnAllTab = true;
	// whether a search filter is currently active
	protected static boolean sIsSearchON = false;
	// Search filter to hold the search text box
	protected static String sSearchFilter = "";

	/**
	 * Compared by the sync handler, performSearchON, updateTitle and the choose-contacts listener.
	 * In performSearchON only "publicExceptAppUsers" and "privateGroupUsers" get their own query,
	 * and every other value filters with ALL_USERS.
	 */
	protected String mWhatToDisplay = "allUsers";

	// views related variables which are common to all contact screens
	protected Context mContext = null;
	/**
	 * Set from getParent() in setupView. When it is a ChooseContactActivity the screen works in
	 * multi-select mode, and the parent's search bar and description message are used.
	 */
	protected Activity mParentActivity = null;
	Contact mContact = null;
	/**
	 * Never assigned in this class. The scroll listener calls pause and resume on it without a
	 * null check, so it must be set before the list can scroll.
	 */
	protected ContactPhotoLoader mPhotoLoader = null;

	// contact manager to get resultset from DB query
	protected GupShupContactManager mContactManager = null;
	// adapter to display in different listviews
	protected ContactCursorAdapter mAllContactsAdapter = null ;
	/**
	 * Adapter for the "On App" tab, built only for "publicAllUsers". In multi-select mode, checks
	 * made in one adapter are copied into the other.
	 */
	protected ContactCursorAdapter mOnAppContactsAdapter = null ;

	// Broadcast receivers
	protected BroadcastReceiver mStartBroadCast = null;
	/**
	 * Both receivers are created anew in each onResume and set to null when onPause unregisters
	 * them.
	 */
	protected BroadcastReceiver mStopBroadCast = null;
	
	// controls which are common to most contact activities
	protected LinearLayout mTabsLayout = null;
	/**
	 * Hidden in setupView, but its click listener still switches search mode on and off. The
	 * search box triggers that listener whenever it gains focus.
	 */
	private ImageView mSearchImage = null;
	/**
	 * Looked up only under a ChooseContactActivity parent. Tab clicks and search close click it
	 * from code.
	 */
	protected ImageView mChooseContactsCancelSearch = null;

	protected TextView mTvAllUsers = null;
	protected TextView mTvOnAppUsers = null;
	protected TextView mLastSyncTimeView = null;
	/**
	 * Shown only under a ChooseContactActivity parent, with text chosen by mWhatToDisplay.
	 */
	protected TextView mContactsDescriptionMessage = null;
	protected TextView mTitleBar = null;

	/**
	 * Search box that lives in the parent's layout; it filters this list through the same
	 * performSearchON as the local box.
	 */
	protected EditText mChooseContactsSearchBar = null;
	protected EditText mSearchFilterView = null;
	/**
	 * Enabled only while the search filter is non-empty. performSearchON calls it without a null
	 * check, so the layout must provide it.
	 */
	protected Button mBtnCancelSearch = null;

	protected ListView mListView = null;
	/**
	 * Added as a header that cannot be selected. Both item listeners work from the row id, not the
	 * position, so the extra header row does not shift what they act on.
	 */
	protected LinearLayout mListViewHeader = null;

	final CustomDialogs mCustomDialogs = null;

	// local members to populate "last sync time" view 
	protected Date mLastSyncDate = null;
	protected SimpleDateFormat simpleDateFormat = null;

	// Listeners used to show different contact lists
	private View.OnClickListener mOnAllUsersClick = null;
	private View.OnClickListener mOnAppUsersClick = null;
	private View.OnClickListener mOnSearchClick = null;

	/**
	 * Single-select listener: opens a chat for the clicked contact.
	 */
	protected AdapterView.OnItemClickListener mListViewListener = null;
	/**
	 * Multi-select listener: toggles a check box and keeps both tab adapters in step.
	 */
	protected AdapterView.OnItemClickListener mChooseContactsListViewListener = null;

	// booleans to verify tabls has to be shown or not
	protected boolean mShowTabs = true;
	// booleans to verify receivers are registered or not
	private boolean mReceiversRegistered = false;
	// title bar has to be shown or not		
	protected boolean mShowTitleBar = true;
	//extras variables from startActivity
	protected boolean mFromPrivate = false;
	//caches the dispaly users for one listing done to reduce the db call
	//as its frequently used
	private final Map<Long, Integer> mContactStatus = new HashMap<Long, Integer>();

	/** 
	 * this handler handles UI in the activity
	 * Its mainly used to set title bar 
	 */
	Handler mHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// Any message, whatever its what value, refreshes the title. The choose-contacts
			// listener posts one after each toggle so the count follows the selection.
			updateTitle();
		}
	};

	/** 
	 * this handler mainly deals with sync timer view
	 */
	final Handler mSyncViewChangeHandler = new Handler() {
		public final void handleMessage(Message msg) {
			// SyncStopReceiver posts here 5000 ms after a sync completes, so the header rereads
			// the stored sync time.
			updateSyncTimeView();			
		}
	};

	/** 
	 * this handler rebuilds the contact lists after a sync finishes
	 */
	final Handler mContactsListChangeHandler = new Handler() {

		public final void handleMessage(Message msg) {

			// Only what == 0 does anything, and that is the value SyncStopReceiver sends.
			switch (msg.what) {

			// will handle changing contact list change indicating sync completes

			case 0:
				// destroy old adapters
				mAllContactsAdapter = null ;
				// Both fields are cleared so that only adapters created by the rebuild below
				// receive notifyDataSetChanged. If mCurrentActivity matches neither name, both
				// stay null and the ListView keeps the adapter it already had.
				mOnAppContactsAdapter = null;

				// In private mode, a ContactsActivity showing "privatePtPUsers" gets the
				// multi-select listener and other ContactsActivity lists get the single-select
				// one. SearchContactActivity lists get no click listener in either mode.
				if (mFromPrivate) {
					if (mCurrentActivity.equals("ContactsActivity")) {
						if(mWhatToDisplay.equals("privatePtPUsers")){
							setupListView(mListView, R.layout.choosecontactscreen_list_item, mChooseContactsListViewListener, mWhatToDisplay);
						}else{
							setupListView(mListView, R.layout.choosecontactscreen_list_item, mListViewListener, mWhatToDisplay);
						}
					} else if (mCurrentActivity.equals("SearchContactActivity")) {
						setupListView(mListView, R.layout.standard_contact_list_item,null, mWhatToDisplay);
					}
				} else {
					if (mCurrentActivity.equals("ContactsActivity")) {
						setupListView(mListView, R.layout.choosecontactscreen_list_item, mListViewListener, mWhatToDisplay);
					} else if (mCurrentActivity.equals("SearchContactActivity")) {
						setupListView(mListView, R.layout.standard_contact_list_item, null, mWhatToDisplay);
					}
				}

				if (mAllContactsAdapter != null) {
					mAllContactsAdapter.notifyDataSetChanged();
				}
				if (mOnAppContactsAdapter != null) {
					mOnAppContactsAdapter.notifyDataSetChanged();
				}
				// This is the same box as mSearchFilterView. Clearing it fires its watcher, which
				// runs performSearchON("") and loads unfiltered cursors into the new adapters.
				EditText mSearchEditBox = (EditText) findViewById(R.id.searchContacts);
				mSearchEditBox.setText("");
				if (mParentActivity != null) {
					if (mParentActivity instanceof ChooseContactActivity) {
						if (mChooseContactsSearchBar != null) {
							mChooseContactsSearchBar.setText("");
						}
					}
				}
		
				// Each tab click clears search and rebuilds its own adapter. Clicking All, On App,
				// All therefore rebuilds both adapters and ends with the All tab highlighted and
				// sOnAllTab true again; the other order ends on On App.
				if (mShowTabs) {
					if (sOnAllTab) {
						mTvAllUsers.performClick();
						mTvOnAppUsers.performClick();
						mTvAllUsers.performClick();
					} else {
						mTvOnAppUsers.performClick();
						mTvAllUsers.performClick();
						mTvOnAppUsers.performClick();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;		
		// Every query in this class goes through this manager, so it has to exist before setupView
		// or setupListView runs.
		mContactManager = new GupShupContactManager(BaseContactsActivity.this);

		// check for auto sync settings of Phone Settings
		if (!Utils.checkAutoSyncON(mContext)) {
			Utils.showDialog(this, "Allow auto sync from Phone Settings > Accounts ", "Change Phone Setting");
		}	
	}

	@Override
	protected void onResume() {

		//clears everything when its on resume
		mContactStatus.clear();
		
		// The receivers hold this activity and write its fields directly. SyncStartReceiver drops
		// the All adapter; SyncStopReceiver posts to mContactsListChangeHandler and, after a
		// delay, to mSyncViewChangeHandler.
		mStartBroadCast = new SyncStartReceiver(this);
		mStopBroadCast = new SyncStopReceiver(this);
	
		registerReceiver(mStartBroadCast, new IntentFilter("com.zalrebex.contacts.events.sync_start"));
		registerReceiver(mStopBroadCast, new IntentFilter("com.zalrebex.contacts.events.sync_complete"));
		// Lets onPause unregister the receivers only once per resume.
		mReceiversRegistered = true;
		
		// Redraws rows from the cursors already loaded, without running the queries again.
		if (mAllContactsAdapter != null) {
			mAllContactsAdapter.notifyDataSetChanged();
		}
		if (mOnAppContactsAdapter != null) {
			mOnAppContactsAdapter.notifyDataSetChanged();
		}

		//if it is called from parent activity context.
		if (mParentActivity != null && mParentActivity instanceof ChooseContactActivity ) {
		
			updateSyncTimeView();
			
			if (mContactsDescriptionMessage != null) {
				mContactsDescriptionMessage.setVisibility(View.VISIBLE);
		
				// "privatePtPUsers" shows the new-message text; every other value shows the
				// add-participant text.
				if (mWhatToDisplay.equals("privatePtPUsers")) {
					mContactsDescriptionMessage.setText(mContext.getString(R.string.choosecontactscreen_create_newmsg));
				} else {
					mContactsDescriptionMessage.setText(mContext.getString(R.string.choosecontactscreen_add_participantmsg));
				}
			}
		} else {
			if (mContactsDescriptionMessage != null) {
				mContactsDescriptionMessage.setVisibility(View.GONE);
			}
		}

		if (mPhotoLoader != null) {
			mPhotoLoader.resume();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. Setting each one to null after removal keeps a second pause from trying
			// again.
			if (mReceiversRegistered) {
				if (mStopBroadCast != null) {
					unregisterReceiver(mStopBroadCast);
					mStopBroadCast = null;
				}
				
				if (mStartBroadCast != null) {
					unregisterReceiver(mStartBroadCast);
					mStartBroadCast = null;
				}
				mReceiversRegistered = false;
			}
		} catch (IllegalArgumentException e) {
			Log.e( TAG, "Catched Exception - Broadcast Receiver may not be registered", e );
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears only the static search state, so the next instance starts unfiltered. sOnAllTab
		// is not reset, so the last chosen tab carries over.
		sIsSearchON = false;
		sSearchFilter="";
	}

	/**
	 * common xml file is used for contac lists and all contact lists have 
	 * property as of now and all properties except few proerties are same
	 * So initalizing controls in a base and utilizing it.
	 */
	@Override
	public void setupView() {
		mTabsLayout = (LinearLayout) findViewById(R.id.tabs_layout);
		mTvAllUsers = (TextView) findViewById(R.id.tab_all);
		mTvOnAppUsers = (TextView) findViewById(R.id.tab_onapp);
		mSearchImage = (ImageView) findViewById(R.id.contacts_tab_search);
		// The icon is hidden, but a listener is still attached below, and the search box's focus
		// listener clicks it from code.
		mSearchImage.setVisibility(View.GONE);
		mSearchImage.setBackgroundResource(R.drawable.tab_search_selector);
		mBtnCancelSearch = (Button) findViewById(R.id.contacts_btn_cancel);

		if(mBtnCancelSearch!=null){
			// Stays disabled until performSearchON sees non-empty text.
			mBtnCancelSearch.setEnabled(false);
		}

		mTitleBar = (TextView) findViewById(R.id.titleBar);
		if(mTitleBar!=null){
			mTitleBar.setText(mContext.getResources().getString(R.string.choosecontactscreen_newgroup));
		}

		mListView = (ListView) findViewById(R.id.messageList);
		if(mListView!=null){
			mListView.requestFocus();
		}

		mSearchFilterView = (EditText) findViewById(R.id.searchContacts);

		mListViewHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.contact_list_header, null);
		if (mListViewHeader != null) {
			mListView.addHeaderView(mListViewHeader, null, false);// null data
			// and not selectable
			mLastSyncTimeView = (TextView) mListViewHeader.findViewById(R.id.header_sync_time);
			mContactsDescriptionMessage = (TextView) mListViewHeader.findViewById(R.id.desc_message);
		}

		// if it is called from parent activity context.
		mParentActivity = getParent();
		// Outside a ChooseContactActivity parent, the parent search bar and cancel image stay
		// null, and the null checks elsewhere skip them.
		if (mParentActivity != null && mParentActivity instanceof ChooseContactActivity) {
			mChooseContactsSearchBar = (EditText) mParentActivity.findViewById(R.id.searchBar);
			mChooseContactsCancelSearch = (ImageView) findViewById(2131231220);
		}

		// Must come after the header lookup, because it writes into mLastSyncTimeView.
		updateSyncTimeView();

		if(mBtnCancelSearch!=null){
			// The listener only empties the search box; the box's text watcher then reruns the
			// queries unfiltered.
			mBtnCancelSearch.setOnClickListener(new ClearSearchClickListener(this));
		}

		//one by one item click
		mListViewListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//phone id is selected frpm cursor and sent to the view to process.
				ContactsActivity.launchDummyChat(BaseContactsActivity.this,id);
			}
		};

		//multiple item click of contact lists
		mChooseContactsListViewListener = new AdapterView.OnItemClickListener() {

			public final void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				ContactCursorAdapter newAdapter = null;
				// The row layout must contain the contact_selected check box; the click flips it
				// by hand.
				CheckBox mSelectedContactCheckBox = (CheckBox) view.findViewById(R.id.contact_selected);
				if (parent.getAdapter() instanceof ContactCursorAdapter) {

					newAdapter = (ContactCursorAdapter) parent.getAdapter();
					Contact mContact;
					// A checked row is unchecked and marked deleted, and an unchecked row is
					// checked and marked selected. The change is copied to the other tab's
					// adapter, except when "privateGroupUsers" is shown and the click came from
					// the On App adapter. For example, checking id 42 on the All tab calls
					// markSelected(42) on both adapters.
					if (mSelectedContactCheckBox.isChecked()) {

						mSelectedContactCheckBox.setChecked(false);
						if (!(mWhatToDisplay.equalsIgnoreCase("privateGroupUsers")
								&& newAdapter == mOnAppContactsAdapter)) {
							if (newAdapter == mAllContactsAdapter) {
								mOnAppContactsAdapter.markDeleted(id);
							} else if (newAdapter == mOnAppContactsAdapter) {
								mAllContactsAdapter.markDeleted(id);
							}
						}

						newAdapter.markDeleted(id);
						mContact = new Contact();
						mContact.setPhoneId(id);

						// The cast requires the parent to be a ChooseContactActivity. Both
						// branches store a new Contact with this phone id as the parent's selected
						// user, even when the row is being unchecked.
						ChooseContactActivity mActivity = (ChooseContactActivity) mParentActivity;
						mActivity.mSelectedUser = mContact;

					} else {
						mSelectedContactCheckBox.setChecked(true);
						mContact = new Contact();
						mContact.setPhoneId(id);
						ChooseContactActivity mActivity = (ChooseContactActivity) mParentActivity;
						mActivity.mSelectedUser = mContact;
						if (!(mWhatToDisplay.equalsIgnoreCase("privateGroupUsers") && newAdapter == mOnAppContactsAdapter)) {

							if (newAdapter == mAllContactsAdapter) {
								mOnAppContactsAdapter.markSelected(id);
							} else if (newAdapter == mOnAppContactsAdapter) {
								mAllContactsAdapter.markSelected(id);
							}


						}

						newAdapter.markSelected(id);
					}
					newAdapter.notifyDataSetChanged();
					// The empty message makes updateTitle recount the selection after this toggle.
					mHandler.sendEmptyMessage(0);
				}
				
			}
		};

		// Gaining focus clicks the search icon, which toggles search mode. If search is already
		// on, focus therefore switches it off and hides the search layout.
		View.OnFocusChangeListener searchFocusListner = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {					
					mSearchImage.performClick();
				}
			}

		};
		
		//live update of contacts
		if (mSearchFilterView != null) {
			mSearchFilterView.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {				
					// Every change, including a clear to "", requeries both adapters with the new
					// text.
					BaseContactsActivity.this.performSearchON(text.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			mSearchFilterView.setOnFocusChangeListener(searchFocusListner);
		}

		//live update for choose contact search box
		if (mChooseContactsSearchBar != null) {
			// Typing in the parent's search bar filters this list exactly as the local box does.
			mChooseContactsSearchBar.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {
					BaseContactsActivity.this.performSearchON(text.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

		//switch tab
		mOnAllUsersClick = new View.OnClickListener() {
			// Clearing both search boxes fires their watchers, so performSearchON("") runs before
			// the adapter is rebuilt. This tab always rebuilds with "allUsers", whatever
			// mWhatToDisplay holds.
			public final void onClick(View v) {
				BaseContactsActivity.sIsSearchON = false;
				mSearchImage.setBackgroundResource(R.drawable.tab_search_selector);

				EditText mSearchText = (EditText) findViewById(R.id.searchContacts);
				if (mParentActivity != null) {
					if (mParentActivity instanceof ChooseContactActivity) {
						mChooseContactsSearchBar.setText("");
					}
				}

				if (mChooseContactsCancelSearch != null) {
					mChooseContactsCancelSearch.performClick();
				}
				mSearchText.setText("");
				mTvAllUsers.setTextColor(getResources().getColor(R.color.contacts_screen_tab_text_color_selected));
				mTvAllUsers.setBackgroundResource(R.drawable.list_submenu_tab_click);
				mTvOnAppUsers.setTextColor(getResources().getColor(R.color.contacts_screen_tab_text_color_non_selected));
				mTvOnAppUsers.setBackgroundResource(R.drawable.list_submenu_tab);
				sOnAllTab = true;
				// The tab uses the single-select listener, whatever listener the list had before.
				setupListView(mListView,R.layout.choosecontactscreen_list_item, mListViewListener,"allUsers");
			}
		};
		mTvAllUsers.setOnClickListener(mOnAllUsersClick);

		mOnAppUsersClick = new View.OnClickListener() {
			public final void onClick(View v) {
				sIsSearchON = false;
				mSearchImage.setBackgroundResource(R.drawable.tab_search_selector);
				EditText mSearchText = (EditText) findViewById(R.id.searchContacts);
				if (mParentActivity != null) {
					if (mParentActivity instanceof ChooseContactActivity) {
						mChooseContactsSearchBar.setText("");
					}
				}

				if (mChooseContactsCancelSearch != null) {
					mChooseContactsCancelSearch.performClick();
				}
				mSearchText.setText("");
				mTvAllUsers.setTextColor(getResources().getColor(R.color.contacts_screen_tab_text_color_non_selected));
				mTvAllUsers.setBackgroundResource(R.drawable.list_submenu_tab);
				mTvOnAppUsers
				.setTextColor(getResources().getColor(R.color.contacts_screen_tab_text_color_selected));
				mTvOnAppUsers.setBackgroundResource(R.drawable.list_submenu_tab_click);
				sOnAllTab = false;
				// "publicAllUsers" is the only key that fills mOnAppContactsAdapter and makes the
				// list show it.
				setupListView(mListView, R.layout.choosecontactscreen_list_item,mListViewListener,"publicAllUsers");
				
			}
		};
		mTvOnAppUsers.setOnClickListener(mOnAppUsersClick);

		//search layout bar
		mOnSearchClick = new View.OnClickListener() {
			public final void onClick(View v) {
				LinearLayout searchBar = null;
				// Entering search only swaps the icon and focuses the box. Leaving it also clicks
				// the choose-contacts cancel image and hides searchLayout.
				if (!sIsSearchON) {
				
					mSearchImage.setBackgroundResource(R.drawable.search_back_selector);
					sIsSearchON = true;	
					mSearchFilterView.requestFocus();
				} else {
				
					if (mChooseContactsCancelSearch != null) {
						mChooseContactsCancelSearch.performClick();
					}
					mSearchImage.setBackgroundResource(R.drawable.tab_search_selector);
					searchBar = (LinearLayout) findViewById(R.id.searchLayout);
					if (searchBar != null) {
						searchBar.setVisibility(View.GONE);
					}
					sIsSearchON = false;
				}
			}
		};
		mSearchImage.setOnClickListener(mOnSearchClick);

	}

	/**
	 * Show Last sync time in the list header
	 */
	private void updateSyncTimeView() {

		if (mLastSyncTimeView != null) {
			// Reads the epoch milliseconds stored under "contacts_last_sync" and shows them in the
			// header.
			long longSharedPreferences = SharedPrefrencesUtils.getLongSharedPreferences(this.mContext, "contacts_last_sync");
			mLastSyncDate = new Date(longSharedPreferences);
			// The pattern gives day, month and two-digit year, the literal word "at", and 12-hour
			// time with an AM/PM marker and a trailing space, in the default locale.
			simpleDateFormat = new SimpleDateFormat("dd.MM.yy 'at' hh:mm a ");
			String lastsynctime = simpleDateFormat.format(mLastSyncDate);

			if (!TextUtils.isEmpty(lastsynctime)) {
				mLastSyncTimeView.setText(mContext.getString(R.string.contacts_screen_lastsyncmsg) + " " + lastsynctime);
				mLastSyncTimeView.setVisibility(View.VISIBLE);
			} else {
				mLastSyncTimeView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Filters the adapter lists based on the search text entered by the user.
	 * 
	 * @param searchText - filter text
	 */
	protected final void performSearchON(String searchText) {

		Cursor c = null;
		// A null text changes nothing, not even the search flag or the cancel button.
		if (searchText != null) {

			if (searchText.length() >= 0) {
				sSearchFilter = searchText;
			}

			// The query for the All adapter depends on mWhatToDisplay. The tab label shows the
			// filtered count, so 3 matches gives "All (3)".
			if (mAllContactsAdapter != null) {

				if (mWhatToDisplay.equalsIgnoreCase("publicExceptAppUsers")) {					
					c = getCursor(sSearchFilter, GupShupContactManager.DISPLAY_USERS.PUBLIC_EXCEPT_APP_USERS);
					if(c != null && !c.isClosed()){
						if (mShowTabs) {
							mTvAllUsers.setText("All (" + c.getCount() + ")");
						}
						mAllContactsAdapter.changeCursor(c);
					}
				} else if (mWhatToDisplay.equalsIgnoreCase("privateGroupUsers")) {			
					c = getCursor(sSearchFilter, GupShupContactManager.DISPLAY_USERS.PRIVATE_GRP_USERS);
					if(c != null && !c.isClosed()){
						if (mShowTabs) {
							mTvAllUsers.setText("All (" + c.getCount() + ")");
						}
						mAllContactsAdapter.changeCursor(c);
					}
				}else {
					c = getCursor(sSearchFilter, GupShupContactManager.DISPLAY_USERS.ALL_USERS);
					if(c != null && !c.isClosed()){
						if (mShowTabs) {
							mTvAllUsers.setText("All (" + c.getCount() + ")");
						}
						mAllContactsAdapter.changeCursor(c);
					}
				}
			}

			// The On App adapter is always filtered with PUBLIC_APP_USERS, and its label shows the
			// filtered count.
			if (mOnAppContactsAdapter != null) {
				c = getCursor(sSearchFilter, GupShupContactManager.DISPLAY_USERS.PUBLIC_APP_USERS);
				if(c != null && !c.isClosed()){
					if (mShowTabs) {
						mTvOnAppUsers.setText("On App (" + c.getCount() + ")");
					}
					mOnAppContactsAdapter.changeCursor(c);
				}
			}

			// The search flag and the cancel button follow the text: any character turns both on,
			// and empty text turns both off.
			if (sSearchFilter.length() > 0) {
				sIsSearchON = true;
				mBtnCancelSearch.setEnabled(true);
			} else {
				sIsSearchON = false;
				mBtnCancelSearch.setEnabled(false);

			}
		}
	}

	/** 
	 * Returns Cursor object from ContactManager with search fitler and display user type related to the listview.
	 * 
	 * @param searchText - filter text
	 * @param type - Type of users
	 */
	protected final Cursor getCursor(String searchText, DISPLAY_USERS type) {
		// A null searchText, as getAdapter passes, asks for the unfiltered list.
		return mContactManager.getContactCursor(searchText, type);
	}

	/** 
	 * Inflates the contact menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_menu, menu);
		return true;
	}
	/** 
	 * Onclick of menu sync menu contact will be runnning in the back thread or if already
	 * running toast message will be shown.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every menu item reaches this code, whatever its id. A sync is started only when none is
		// running; otherwise a toast says one is already running.
		if (Utils.checkSyncInProgress( mContext)) {
			Utils.showToastLong( mContext, mContext.getResources().getString( R.string.replyall_contactScreen_syncAlredyRunningMsg ), true );
		} else {
			Utils.showToastLong( mContext, getString( R.string.title_contactSyn_ing ), true );
			SyncContacts con = new SyncContacts( mContext, "0" );
			con.fireSync();
			ReplyAll.getTracker().trackEvent( mContext, GATracker.GAEvents.CONTACT_SYNC_STARTED, TAG + " , Menu" );
		}
		return true;
	}

	/**
	 * coming back from dummy chat view will kill this view
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		
		// The two checks are separate: a RETURN_FROM_DUMMYCHAT result finishes this activity and
		// its parent, and result code 101 only redraws the rows.
		if (requestCode == RETURN_FROM_DUMMYCHAT) {
			finish();
			if (mParentActivity != null) {
					mParentActivity.finish();
			}
		}
		if (resultCode == 101) {	
			if (mAllContactsAdapter != null) {
				mAllContactsAdapter.notifyDataSetChanged();
			}
			if (mOnAppContactsAdapter != null) {
				mOnAppContactsAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(Activity.RESULT_CANCELED);
		// Back also closes the hosting parent, so the whole choose-contacts screen goes away
		// together.
		if (mParentActivity != null) {
			mParentActivity.finish();
		}
		finish();
	}
	
	/**
	 * Shows "Add Contact" in the title bar, with the number of selected contacts if any
	 */
	public void updateTitle() {
		int selectedSize=0;

		// Outside private mode, the count is the All adapter's selections. In private mode only
		// "privateGroupUsers" is counted, and any other list shows 0. For example, two selected
		// contacts give "Add Contact (2)". mTitleBar must be non-null here.
		if(!mFromPrivate){

			if (mAllContactsAdapter != null && mAllContactsAdapter.mSelectedContacts != null) {
				selectedSize += mAllContactsAdapter.mSelectedContacts.size();
			}
		}else{
			if(mWhatToDisplay.equals("privateGroupUsers")){
				if (mAllContactsAdapter != null && mAllContactsAdapter.mSelectedContacts != null) {
					selectedSize = mAllContactsAdapter.mSelectedContacts.size();
				}
			}
		}
		
		if (selectedSize == 0) {
			mTitleBar.setText("Add Contact");
		} else {
			mTitleBar.setText("Add Contact (" + selectedSize + ")");

		}
	}

	/**
	 * @param iPhoneId - contact selected for chat
	 */
	final int getUserType(long iPhoneId) {
		// Values come from a per-activity cache that onResume clears. Only lookups that find a row
		// are cached, so an unknown phone id returns 0 and is queried again on the next call.
		final Integer status = mContactStatus.get(iPhoneId);
		if (null != status) {
			return status;
		} else {
			int stats = 0;
			Cursor tCursor = null;
			try {
				// Reads only the display_users column for the matching phone_id; the first row's
				// value becomes the result.
				tCursor = mContext.getContentResolver().query(
						DataProvider.URI_ALL_CONTACTS,  new String[] { "display_users" },
						"phone_id = ?",
						new String[] { String.valueOf(iPhoneId) }, null);

				if (tCursor != null && !tCursor.isClosed() && tCursor.moveToFirst()) {
					stats = tCursor.getInt(0);
					mContactStatus.put(iPhoneId, stats);
				}

			} catch (final Exception ex) {
				Log.e(TAG, "Error in usertype: ", ex); 
			} finally {
				if (tCursor != null && !tCursor.isClosed()) {
					tCursor.close();
				}
			}
			return stats;
		}
	}
	
	/**
	 * Sets up a list view
	 * @param lv
	 * @param rowResources
	 * @param itemClickListener
	 * @param whatToDisplay
	 */
	public final void setupListView(ListView lv, int rowResources, AdapterView.OnItemClickListener itemClickListener, String whatToDisplay) {

		// The key decides which adapter slot is filled; only "publicAllUsers" fills the On App
		// slot. An unknown key leaves both fields unchanged but still attaches the listener and
		// the All adapter.
		if (whatToDisplay.equals("allUsers")) {
			mAllContactsAdapter = getAdapter( DISPLAY_USERS.ALL_USERS, rowResources) ;
		} else if (whatToDisplay.equals("publicAllUsers")) {
			mOnAppContactsAdapter = getAdapter( DISPLAY_USERS.PUBLIC_APP_USERS, rowResources);
		} else if (whatToDisplay.equals("publicExceptAppUsers")) {
			mAllContactsAdapter = getAdapter( DISPLAY_USERS.PUBLIC_EXCEPT_APP_USERS, rowResources );
		}else if (whatToDisplay.equals( "privatePtPUsers" )) {
			mAllContactsAdapter = getAdapter( DISPLAY_USERS.PRIVATE_PTP_USERS, rowResources );
		}else if (whatToDisplay.equals( "privateGroupUsers" )) {
			mAllContactsAdapter = getAdapter( DISPLAY_USERS.PRIVATE_GRP_USERS, rowResources );
		}

		lv.setOnItemClickListener( itemClickListener );

		if (whatToDisplay.equals("publicAllUsers")) {
			lv.setAdapter(mOnAppContactsAdapter);
		} else {
			lv.setAdapter(mAllContactsAdapter);
		}

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			public final void onScrollStateChanged(AbsListView v, int scrollState) {

				// Photo loading pauses while the list flings and resumes in any other scroll
				// state. Going idle also redraws the visible rows so they pick up photos skipped
				// during the fling.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mPhotoLoader.pause();
				} else {
					mPhotoLoader.resume();
				}
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					lv.invalidateViews();
				}
			}
			public final void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private ContactCursorAdapter getAdapter(DISPLAY_USERS forType, int rowResources) {
		// The unfiltered cursor sets the matching tab label when tabs are shown; for example, 120
		// rows gives "All (120)" or "On App (120)".
		Cursor originalCursor = getCursor(null, forType);
		if (mShowTabs && originalCursor != null && !originalCursor.isClosed()) {
			if (forType == DISPLAY_USERS.PUBLIC_APP_USERS) {
				mTvOnAppUsers.setText("On App (" + originalCursor.getCount() + ")");
			} else {
				mTvAllUsers.setText("All (" + originalCursor.getCount() + ")");
			}
		}
		ContactCursorAdapter cursor = createContactCursor(forType, rowResources, originalCursor);
		return cursor;
	}
	
	/**
	 * Hook that turns the fetched cursor into an adapter for the given user type. This version
	 * returns null, so a subclass must override it before any list can show rows.
	 */
	public ContactCursorAdapter createContactCursor(DISPLAY_USERS forUser, int rowResources, Cursor originalCursor) {
		return null;
	}
	
	@Override
	public final String getCurrentScreen() {		
		// Screen name taken from the static GA_TAG, which the subclass assigns.
		return GA_TAG;
	}

}
