/*
 * A two-tab screen for picking whom to chat with privately. The "P2P" tab hosts ContactsActivity
 * and the "Group" tab hosts SelectContactActivity; each runs as an embedded activity through the
 * ActivityGroup's local activity manager, with extras that hide its own tabs and title bar. The
 * header has a sync button that starts a contact sync, and a search icon that swaps the header
 * buttons for a search bar; closing the bar swaps them back. The tab-change listener keeps the
 * icon backgrounds matched to the selected tab, and each resume records a page view.
 */
package com.zalrebex.privatechat.ui;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.SyncContacts;
import com.zalrebex.replyall.ui.ContactsActivity;
import com.zalrebex.replyall.ui.SelectContactActivity;
import com.zalrebex.replyall.utils.Utils;

public class ChooseContactActivity extends ActivityGroup {
	private final String GA_TAG = "PvtChooseContacts";
	private Context mContext;
	TextView mTitleHeader;
	ImageView mSyncContacts;
	TabHost mTabHost;
	RelativeLayout mExpandedLayout;
	ImageView mSearchImage, mCloseSearchBarImage;
	FrameLayout mSearchBarFrameLayout;
	EditText mSearchBar;
	    /**
	     * Used to show and hide the soft keyboard around the search bar; it is set in onCreate and
	     * set again on each Enter key.
	     */
	    InputMethodManager imm;
	// The contact last ticked or unticked on the P2P tab
	public Contact mSelectedUser;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call has to come before setContentView, because window features cannot be requested
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_contact_tabs);

		mContext = this;
		mTitleHeader = (TextView) findViewById(R.id.dynamic_main_title);
		if (mTitleHeader != null) {
			mTitleHeader.setText(R.string.choose_contact_private_title);
		}

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The listener is set before any tab is added, so it can run while fewer than two tabs
		// exist; the null checks on getChildAt in the listener cover that case.
		mTabHost.setOnTabChangedListener(mOnTabChangeListener);

		// Setup with the local activity manager is needed before adding tabs whose content is an
		// Intent, and both tabs below use one.
		mTabHost.setup(this.getLocalActivityManager());

		// Tab Select Private Contact
		Intent contactIntent = new Intent(mContext, ContactsActivity.class);
		contactIntent.putExtra("fromPrivate", true);
		contactIntent.putExtra("showTabs", false);
		contactIntent.putExtra("whatToDisplay", "privatePtPUsers");
		contactIntent.putExtra("showTitleBar", false);
		contactIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// This tab is added first, so it is child 0 of the tab widget and the tab shown at start;
		// the listener relies on that index.
		setupTab(new TextView(this), "P2P", R.drawable.icon_face,
				contactIntent);

		// Tab Select Group Contact
		Intent groupIntent = new Intent(mContext, SelectContactActivity.class);
		groupIntent.putExtra("fromPrivate", true);
		groupIntent.putExtra("showTabs", false);
		groupIntent.putExtra("isGroupChat", true);
		groupIntent.putExtra("whatToDisplay", "privateGroupUsers");
		groupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		groupIntent.putExtra("showTitleBar", false);
		groupIntent.putExtra("info_activity_1", true);
		setupTab(new TextView(this), "Group", R.drawable.conversation_group,
				groupIntent);

		// REFRESH Button and Search Bar
		mExpandedLayout = (RelativeLayout) findViewById(R.id.expanded_layout);

		mSyncContacts = (ImageView) findViewById(R.id.dynamic_sync_icon);
		mSyncContacts.setVisibility(View.VISIBLE);
		mSyncContacts.setOnClickListener(onSyncContactsClick);

		mSearchImage = (ImageView) findViewById(R.id.dynamic_search_icon);
		mSearchImage.setVisibility(View.VISIBLE);
		mSearchImage.setBackgroundResource(R.drawable.search_box);
		mSearchImage.setOnClickListener(onSearchClick);

		mSearchBarFrameLayout = (FrameLayout) findViewById(R.id.searchBarFrame);

		mCloseSearchBarImage = (ImageView) findViewById(R.id.searchbar_close);
		mCloseSearchBarImage.setOnClickListener(onCloseSearchClick);

		mSearchBar = (EditText) findViewById(R.id.searchBar);
		mSearchBar.setOnKeyListener(onSoftKeyboardDonePress);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

	}

	/**
	 * Builds the tab indicator from tab_image and tags its ImageView with the tab tag, so the
	 * change listener can find it again by tag. The same tag names the tab, so "P2P" and "Group"
	 * must match the strings tested in onTabChanged.
	 */
	private void setupTab(final View view, final String tag, int icon,
			final Intent intent) {
		Context context = mTabHost.getContext();
		View tabview = LayoutInflater.from(context).inflate(
				R.layout.tab_image, null);
		ImageView image = (ImageView) tabview.findViewById(R.id.contact_tab);
		image.setImageDrawable(context.getResources().getDrawable(icon));
		image.setBackgroundResource(R.drawable.tab_select);
		image.setTag(tag);
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag)
				.setIndicator(tabview)
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return view;
					}
				}).setContent(intent);
		mTabHost.addTab(setContent);
	}

	View.OnClickListener onSyncContactsClick = new View.OnClickListener() {
		public void onClick(final View view) {
			if (view != null) {
				// Each tap creates a new SyncContacts and fires it; the toast and the tracked
				// CONTACT_SYNC_STARTED event are the only feedback given here.
				Utils.showToastLong(mContext,
						getString(R.string.sync_in_progess_title), true);
				final SyncContacts sc = new SyncContacts(mContext, "0");
				sc.fireSync();
				ReplyAll.getTracker().trackEvent(mContext,
						GATracker.GAEvents.CONTACT_SYNC_STARTED, "ChooseContactActivity");
			}
		}
	};

	View.OnClickListener onCloseSearchClick = new View.OnClickListener() {
		public void onClick(final View view) {
			if (view != null) {
				// Undoes onSearchClick: the header buttons come back, the bar hides, its text is
				// cleared and the keyboard is closed.
				final View buttonsremove = findViewById(R.id.header_buttons_layout);
				buttonsremove.setVisibility(View.VISIBLE);
				if (mSearchBarFrameLayout != null) {
					mSearchBarFrameLayout.setVisibility(View.GONE);
				}
				mSearchBar.setText("");
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
        }
			}
		}
	};

	View.OnClickListener onSearchClick = new View.OnClickListener() {
		public void onClick(final View view) {
			if (view != null) {
				// Hides the header buttons so that the search bar frame can take their place.
				final View buttonsremove = findViewById(R.id.header_buttons_layout);
				buttonsremove.setVisibility(View.GONE);

				if (mSearchBarFrameLayout != null) {
					mSearchBarFrameLayout.setVisibility(View.VISIBLE);
				}

				if (mSearchBar != null) {
					// Clearing the text on each open means a new search never starts with the
					// previous query.
					mSearchBar.setText("");
					mSearchBar.requestFocus();
					imm.showSoftInput(mSearchBar,
							InputMethodManager.SHOW_IMPLICIT);
					mSearchBar.setSelected(true);
				}
			}
		}
	};

	private final View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {
		public boolean onKey(final View v, final int keyCode,
				final android.view.KeyEvent event) {
			// Enter only closes the keyboard. Returning false leaves the key event to the
			// EditText's own handling. Only the key code is checked, so this runs for both the
			// down and the up event.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchBar.getApplicationWindowToken(), 0);
			}
			return false;
		}
	};

	/** Tracks the page view for Google Analytics */

	public void onResume() {
		// Logs a page view under GA_TAG each time the screen comes back to the foreground, not
		// only when it is first created.
		ReplyAll.getTracker().trackPageView(mContext, GA_TAG);
		super.onResume();
	}

	/**
	 * Sets the tab images when the selected tab changes
	 * */

	TabHost.OnTabChangeListener mOnTabChangeListener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {

			// The selected tab's icon gets tab_select_default and the other tab's icon gets
			// tab_select, the background that setupTab gives every tab at first. The comparison
			// ignores case, but the tags are exactly "P2P" and "Group".
			if (tabId.equalsIgnoreCase("P2P")) {
				// Index 0 is P2P and index 1 is Group because of the order of the setupTab calls.
				if (mTabHost.getTabWidget().getChildAt(0) != null) {
					ImageView imageView = ((ImageView) mTabHost.getTabWidget()
							.getChildAt(0).findViewWithTag("P2P"));
					imageView.setBackgroundResource(R.drawable.tab_select_default);
				}
				if (mTabHost.getTabWidget().getChildAt(1) != null) {
					ImageView imageView1 = (ImageView) mTabHost.getTabWidget()
							.getChildAt(1).findViewWithTag("Group");
					imageView1.setBackgroundResource(R.drawable.tab_select);
				}

			} else if (tabId.equalsIgnoreCase("Group")) {
				if (mTabHost.getTabWidget().getChildAt(1) != null) {
					ImageView imageView1 = (ImageView) mTabHost.getTabWidget()
							.getChildAt(1).findViewWithTag("Group");
					imageView1.setBackgroundResource(R.drawable.tab_select_default);
				}
				if (mTabHost.getTabWidget().getChildAt(0) != null) {
					ImageView imageView = ((ImageView) mTabHost.getTabWidget()
							.getChildAt(0).findViewWithTag("P2P"));
					imageView.setBackgroundResource(R.drawable.tab_select);
				}
			}
		}
	};

}
