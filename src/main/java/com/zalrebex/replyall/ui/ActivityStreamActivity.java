/*
 * Shows a merged stream of private, public and shared items read from a local database through
 * ActivityStreamAdapter, and keeps it in step with a remote feed. A full refresh or a load-more
 * request runs on a low-priority RefreshData thread that calls the stream API. The API's listener
 * then posts message codes to mHandler, which reloads rows from the database and updates the list
 * through runOnUiThread. The mIsRefreshing flag allows only one full refresh at a time. Shared
 * preferences carry state between visits: the first-visit flag that picks the page size, the top
 * message timestamp used to highlight new rows, and flags that force a fetch on resume.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.ActivityStreamAPI;
import com.zalrebex.privatechat.ui.eventreceiver.ActivityMessageReceiver;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.adapters.ActivityStreamAdapter;
import com.zalrebex.replyall.db.ActivityDataManager;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.dataitem.DataItem;
import com.zalrebex.replyall.obj.dataitem.PrivateDataItem;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;
import com.zalrebex.replyall.obj.dataitem.SharedDataItem;
import com.zalrebex.replyall.utils.Animations;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.RefreshableListView;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UtilsActivity;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityStreamActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActivityStreamAdapter.OnRowClickListener {
	private final String GA_TAG = "ActivityHome";
	/**
	 * These limits are static, so values parsed from resources by one instance remain for later
	 * instances in the same process. sDisplayViewLimit is the page size for every database read
	 * and API request in this class.
	 */
	private static int sDefaultViewLimit = 15;
	private static int sDefaultNewUserViewLimit = 50;
	private static int sDisplayViewLimit = 15;
	Activity mContext = null;
	ActivityStreamAdapter mActivityStreamAdapter = null;
	private ActivityDataManager mActivityDataManager = null;
	private ActivityStreamAPI mActivityStreamAPI = null;
	private ImageView mImageViewUserPic = null;
	private TextView mTvActivcityScreenView = null;
	private TextView mTvLinkView = null;
	RefreshableListView mRefreshableListView = null;
	private RelativeLayout mBottomMenuView = null;

	/**
	 * Raised only in RefreshData.execute for full refreshes and lowered by the listener callbacks.
	 * It keeps a second pull or menu refresh from starting while one is still running. Load-more
	 * requests neither check nor set it.
	 */
	final AtomicBoolean mIsRefreshing = new AtomicBoolean(false);
	private final PrivateChatEvent mPrivateChatEvents = new PrivateChatEvent();
	/**
	 * Newest row timestamp and previous public-visit time. Both are sent in the unread-count
	 * broadcast that handler code 0 posts.
	 */
	private long mLastUpdatedActivity = 0;
	private long mLastUpdatedPublic = 0;
	/**
	 * Set when a replies or shared-post screen is opened and cleared in onActivityResult. Repeated
	 * taps before that screen returns open nothing more.
	 */
	private boolean mFlagForOpenPubMsgRlyActivity = false;
	/**
	 * True when the pull gesture started the refresh, so the handler must close the list's refresh
	 * indicator. refreshAPIData clears it because menu and lifecycle refreshes open no indicator.
	 */
	boolean mIsExplicitRefresh = true;
	/**
	 * Set once the image-cache receiver is registered in onResume. onPause checks it before
	 * unregistering.
	 */
	private boolean mBroadCastReceiverRegistered = false;

	protected BroadcastReceiver mGroupImageSavedInCache = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stream);

		mContext = ActivityStreamActivity.this;

		mActivityStreamAPI = new ActivityStreamAPI(mContext);
		mImageViewUserPic = (ImageView) findViewById(R.id.ivTitleBarLogo);
		mBottomMenuView = (RelativeLayout) findViewById(R.id.activitystream_bottombar_rl_group);
		mTvActivcityScreenView = (TextView) findViewById(R.id.activitystream_bottombar_tv_link);
		mRefreshableListView = (RefreshableListView) findViewById(R.id.activitystream_lv_stream);

		/*
		 * Here we shall refer the view limit value from value resource
		 * according to whether a user is new user or old one.
		 */
		String defaultExisitingViewLimit = mContext.getString(R.string.activity_limit);
		String defaultNewViewLimit = mContext.getString(R.string.activity_new_limit);
		// If either resource string fails to parse, the first-visit branch is skipped.
		// sDisplayViewLimit then keeps its earlier value (15 in a fresh process) and the
		// first-visit flag is left set. For example, resources "15" and "50" on a first visit give
		// a page of 50 rows, and every later visit gets 15.
		try {
			sDefaultViewLimit = Integer.parseInt(defaultExisitingViewLimit);
			sDefaultNewUserViewLimit = Integer.parseInt(defaultNewViewLimit);
			if(SharedPrefrencesUtils.getBooleanSharedPreferences(mContext, "activity_first_visit")) {
				// Load large number of messages for first visit i.e. if the 
				// user is new user.
				sDisplayViewLimit = sDefaultNewUserViewLimit;
				// The user will not be a new user on the next visit.
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "activity_first_visit", false);
			} else {
				// Load minimum number of messages for old / existing user.
				sDisplayViewLimit = sDefaultViewLimit;
			}
		} catch (NumberFormatException e) {
			String msg = "Error loading configured activity_limit. Using default: " + sDefaultViewLimit;
		}

		mImageViewUserPic.setOnClickListener(this);
		mRefreshableListView.setOnItemClickListener(this);
		mRefreshableListView.setOnItemLongClickListener(this);
		mBottomMenuView.setOnClickListener(this);

		// Each callback only updates mIsRefreshing and posts a code to mHandler. Code 0 reloads
		// the first page, 1 appends the next page, 4 closes the pull indicator and 5 marks the
		// load-more row as offline.
		mActivityStreamAPI.addObservers(new APIResponseListener() {

			@Override
			public void onSuccess(Map<String, Object> items) {
				mIsRefreshing.set(false);
				/*
				 * Check whether this is a response to isLoadmore request of a
				 * refresh request
				 */
				final boolean isLoadMore = (Boolean) items.get("isLoadMore");
				if (isLoadMore) {
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendEmptyMessage(0);
				}

			}

			@Override
			public void onStart(Map<String, Object> data) {
			}

			@Override
			public void onFinish() {
				mIsRefreshing.set(false);
			}

			@Override
			public void onError(Map<String, Object> errors) {
				mIsRefreshing.set(false);
			}

			@Override
			public void onConnectionFailure() {
				// If a full refresh was in flight, the failure closes the pull indicator (code 4).
				// Otherwise code 5 switches the visible load-more row to its not-connected state.
				if (mIsRefreshing.get())
				{
					mIsExplicitRefresh = true;
					mHandler.sendEmptyMessage(4);
				}
				else {
					mHandler.sendEmptyMessage(5);
				}				
				mIsRefreshing.set(false);
				showNoConnError();
			}

		});

		mRefreshableListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// Without a connection, a separate thread shows the toast and sleeps 500
						// ms before posting code 4. The indicator is therefore closed after the
						// toast appears rather than at once.
						if (!Connectivity.isConnected(mContext)) {
							// no connection, send message that we are not
							// refreshing
							new Thread() {
								public void run() {
									showNoConnErrorToast();
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									mIsExplicitRefresh = true;
									mHandler.sendEmptyMessage(4);
								}
							}.start();
						}
						// connection available go for refresh
						else {
							// The load-more footer is reset here and again through code 3. Code 0
							// sets its final state once the refreshed rows are reloaded.
							mHandler.sendEmptyMessage(3);
							mIsExplicitRefresh = true;
							mActivityStreamAdapter.enableLoadMore();
							new RefreshData(false, -1).execute();
						}

					}
				});

		// Initialise adapter
		mActivityDataManager = new ActivityDataManager(mContext);
		// The adapter starts with the first page already stored in the database, so cached rows
		// show before any network reply.
		mActivityStreamAdapter = new ActivityStreamAdapter(
				ActivityStreamActivity.this,
				mActivityDataManager.getActivity(0, sDisplayViewLimit),
				mGenericHandler);
		if (mActivityStreamAdapter != null) {
			// The adapter supplies the timestamp to page from. These requests pass through
			// RefreshData.execute without the mIsRefreshing guard.
			mActivityStreamAdapter.setOnLoadMoreListener(new ActivityStreamAdapter.OnLoadMoreListener() {
				
				@Override
				public void onLoadMore(long timestamp) {
					new RefreshData(true, timestamp).execute();
				}
			});

			mActivityStreamAdapter.setOnRowClickListener(this);
			mActivityStreamAdapter
					.setOnItemLongClickListener(new ActivityStreamAdapter.OnPublicItemLongClickListener() {

						@Override
						public boolean onItemLongClickEvent(View commItem,
								long mPostId) {
							return onItemLongClickTrigger(commItem, mPostId);
						}
					});
			mActivityStreamAdapter
					.setOnItemLongClickListenerPrivate(new ActivityStreamAdapter.OnPrivateItemLongClickListener() {
						
						@Override
						public boolean onItemLongClickEventPrivate(View vPrivateRow,
								String groupId) {
							boolean isEventConsumed = false;
							if (mActivityStreamAdapter != null) {
								String prevOptionsActivePrivateGrpId = mActivityStreamAdapter
										.getOptionsActiveForPrivateGrpId();
								long prevOptionsActivePostId = mActivityStreamAdapter
										.getOptionsActiveForPostId();

								View vOptionsMenu = vPrivateRow
										.findViewById(R.id.myListViewOptionsMenu);

								// Same toggle as onItemLongClickTrigger, but keyed by private
								// group id, using the private row's options menu.
								if (!prevOptionsActivePrivateGrpId
										.contentEquals(groupId)) {
									// user has called long tap on different item
									// than the one having a shown menu options							

									vPrivateRow
											.setBackgroundResource(R.drawable.list_clicked_backgorund);

									// reset post active for menu options
									mActivityStreamAdapter
											.resetOptionsActiveForPostId();
									// save current post active for menu options
									mActivityStreamAdapter
											.setOptionsActiveForPrivateGrpId(groupId);

									mActivityStreamAdapter
											.toggleOptionsVisibility(
													vOptionsMenu, true);
									// hide options menu of other items
									Animations
											.hideVisibleOptionsMenu(
													mRefreshableListView
													.getRefreshableView(),
													mActivityStreamAdapter,
													prevOptionsActivePostId,
													prevOptionsActivePrivateGrpId);
								} else {
									// hide options menu of selected group
									vPrivateRow
											.setBackgroundColor(getResources()
													.getColor(
															android.R.color.transparent));

									// reset post active for menu options
									mActivityStreamAdapter
											.resetOptionsActiveForPostId();
									mActivityStreamAdapter
											.toggleOptionsVisibility(
													vOptionsMenu, false);
								}
								isEventConsumed = true;

								// track analytics event
								ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.LONG_TAP,
										CURRENT_SCREEN);
							}
							return isEventConsumed;
						}
					});
			mRefreshableListView.setAdapter(mActivityStreamAdapter);

			/*
			 *  Save the highest timestamp in activity stream. 
			 *  This will used to highlight the new messages in activity stream.
			 */
			if (mActivityStreamAdapter.getItem(0) != null) {
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(
						mContext, "activity_visit_timestamp",
						""+mActivityStreamAdapter.getItem(0).getTimestamp());
			}
		}

		mTvLinkView = (TextView) findViewById(R.id.activitystream_bottombar_tv_link);
		mTvLinkView.setOnClickListener(this);

		// refreshAPIData starts the network fetch on a background thread. updateUI immediately
		// reloads rows from the database and records the visit timestamps.
		refreshAPIData();
		updateUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_stream, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			refreshAPIData();
			consumed = true;
			break;
		case R.id.menu_explore:
			// Take user to contacts screen
			Intent i = new Intent(this, ContactsActivity.class);
			startActivity(i);
			consumed = true;
			break;
		case R.id.menu_openGroup:
			// Open last group, user engaged in
			String gupshupGroupName = SharedPrefrencesUtils
					.getStringSharedPreferences(mContext,
							"group");
			// The last group is stored as a name string and a long id. The id is passed on as a
			// decimal string.
			long gupshupGroupId = SharedPrefrencesUtils
					.getLongSharedPreferences(mContext,
							"group_id");
			UtilsActivity.openPublicGroupActivity(mContext, gupshupGroupId + "",
					gupshupGroupName, 1);
			String msg = "Opening Group: " + gupshupGroupName;
			consumed = true;
			break;
		case R.id.menu_settings:
			UtilsActivity.openSettings(mContext);
			consumed = true;
			break;

		default:
			// let super process the event
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	/**
	 * Clears mIsExplicitRefresh first, so handler codes 0 and 4 do not try to close a pull
	 * indicator that was never opened.
	 */
	private void refreshAPIData() {
		mIsExplicitRefresh = false;
		new RefreshData(false, -1).execute();		
	}

	/**
	 * Runs one API request on its own thread. A Thread can be started only once, so every caller
	 * creates a new instance before calling execute.
	 */
	public final class RefreshData extends Thread {
		boolean isLoadMore = false;
		long timestamp = -1;

		public RefreshData(boolean isLoadMore, long timestamp) {
			this.isLoadMore = isLoadMore;
			this.timestamp = timestamp;
		}

		public void execute() {
			// A full refresh returns without starting if another is already in flight. Otherwise
			// it raises the flag that the listener callbacks lower.
			if (!isLoadMore) {
				if (mIsRefreshing.get()) {
					return;
				}
				mIsRefreshing.set(true);			
				// track analytics event
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.LONG_TAP,
						CURRENT_SCREEN);
			} else {
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.LOAD_MORE,
						CURRENT_SCREEN);
			}
			// Minimum priority lets the fetch yield to the UI thread.
			setPriority(Thread.MIN_PRIORITY);
			start();
		}

		public void run() {
			doInBackground();
		}

		/**
		 * Returns nothing; the outcome arrives through the listener registered in onCreate. The
		 * page size is sent as a decimal string, so 15 becomes "15".
		 */
		private Void doInBackground() {
			try {
				mActivityStreamAPI.getActivityStream(
						isLoadMore, timestamp,
						Integer.toString(sDisplayViewLimit));
			} catch (NumberFormatException e) {
				Log.e("ActivityStreamActivity", "Error in RefreshData:: doInBackground: "
						+ sDisplayViewLimit, e);
			}
			return null;
		}

	}

	/**
	 * Reads the previous public-visit time before overwriting it with the current time.
	 * mLastUpdatedPublic therefore holds the earlier visit, and that is the value the code 0
	 * broadcast sends.
	 */
	private void updateUI() {
		// last updated public
		mLastUpdatedPublic = SharedPrefrencesUtils
				.getLongSharedPreferences(mContext,
						"public_visit_timestamp");

		UtilsUI.setProfilePic(mContext, mImageViewUserPic);

		SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
				"public_visit_timestamp",
				System.currentTimeMillis() + "");

		if (mActivityStreamAdapter != null) {
			// Reloads the first sDisplayViewLimit rows from the database. The saved top timestamp
			// from the last pause is then handed to the adapter to mark newer rows.
			mActivityStreamAdapter.refreshWithData(mActivityDataManager
					.getActivity(0, sDisplayViewLimit));
			
			/*
			 *  Get the highest message time stamp at the time of the last visit.
			 */
			mActivityStreamAdapter.setOldTopMsgTimestampInActivity(SharedPrefrencesUtils.getLongSharedPreferences(mContext, 
    				"activity_old_top_msg_timestamp"));
			
			// The newest row sits at index 0. Its timestamp becomes both mLastUpdatedActivity and
			// the stored visit timestamp.
			if (mActivityStreamAdapter.getSize() > 0) {
				// last updated activity
				if (mActivityStreamAdapter.getItem(0) != null) {
					mLastUpdatedActivity = mActivityStreamAdapter.getItem(0)
							.getTimestamp();
				}

				if (mActivityStreamAdapter.getItem(0) != null) {

					SharedPrefrencesUtils.insertOrUpdateSharedPreferences(
							mContext,
							"activity_visit_timestamp", ""
									+ mActivityStreamAdapter.getItem(0)
									.getTimestamp());
				}
			}
		}
	}

	/**
	 * Reads rows from the database in doInBackground and hands them to the adapter in
	 * onPostExecute, which runs on the UI thread.
	 */
	private final class ActivityDataManagerAsynchtask extends
			AsyncTask<String, Void, Object> {
		List<DataItem> admItems = null;

		@Override
		protected Object doInBackground(String... params) {
			final int size = mActivityStreamAdapter.getSize();
			if (size > 0) {
				// Reads at least as many rows as are already shown, so pages added by load-more
				// stay visible. With 40 rows and a limit of 15 it reads 40; with 8 rows it reads
				// 15.
				final int updatedLimit = (size < sDisplayViewLimit) ? sDisplayViewLimit
						: size;
				// get the latest messages
				admItems = mActivityDataManager.getActivity(0, updatedLimit);
			} else {
				admItems = mActivityDataManager.getActivity(0, sDisplayViewLimit);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute((String) result);
			mActivityStreamAdapter.refreshWithData(admItems);
		}
	}

	@Override
	protected void onResume() {

		// refresh the profile picture once the group image is cached
		mGroupImageSavedInCache = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				UtilsUI.setProfilePic(mContext, mImageViewUserPic);

			}
		};
		// Register GROUP_IMAGE_SAVED_IN_CACHE
		registerReceiver(mGroupImageSavedInCache, new IntentFilter("GROUP_IMAGE_SAVED_IN_CACHE"));
		mBroadCastReceiverRegistered = true;

		if (mGenericHandler != null) {
			mGenericHandler.sendEmptyMessage(3);
		}

		// register private chat receiver
		registerReceiver(mPrivateChatEvents,
				new IntentFilter(ActivityMessageReceiver.INTENT_FILTER_PRIVATE_EVENT));

		// Reset count on Activity tab
		Intent intent3 = new Intent("com.zalrebex.replyall.ui.unreadcountchanged");
		intent3.setAction("com.zalrebex.replyall.ui.unreadcountchanged");
		intent3.putExtra("reset_activity", 1);
		mContext.sendBroadcast(intent3);

		UtilsUI.setCommunity(mContext, mTvActivcityScreenView, true);

		if (mActivityDataManager != null && mActivityStreamAdapter != null) {
			mActivityStreamAdapter.resetSelectedPostId();
			mActivityStreamAdapter.notifyDataSetChanged();
		}

		// when resuming, reload the last visit timestamps
		mLastUpdatedActivity = SharedPrefrencesUtils.getLongSharedPreferences(
				mContext, "activity_visit_timestamp");
		mLastUpdatedPublic = SharedPrefrencesUtils.getLongSharedPreferences(
				mContext, "public_visit_timestamp");

		final boolean showPromotional = SharedPrefrencesUtils
				.getBooleanSharedPreferences(mContext,
						"show_promo_dialog");
		// The promo dialog is shown once; clearing the flag keeps it from reappearing on the next
		// resume.
		if (showPromotional) {
			UtilsUI.showPromoDialog(mContext);
			SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
					"show_promo_dialog", false);
		}

		// Either preference flag triggers a single network refresh. Both are cleared when read, so
		// the next resume does not fetch again unless one is set anew.
		boolean activityRefresh = false;
		if (SharedPrefrencesUtils.getBooleanSharedPreferences(mContext,
				"activity_refresh")) {
			activityRefresh = true;
			// Make sure that we do not execute quick refresh every time
			SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
					"activity_refresh", false);
		}
		if (SharedPrefrencesUtils
				.getBooleanSharedPreferences(mContext,
						"activity_should_refresh")) {
			activityRefresh = true;
			SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
					"activity_should_refresh", false);
		}

		if (activityRefresh)
		{
			refreshAPIData();
		}
		else
		{
			// With no refresh requested, only the database is reread, using the same row-count
			// rule as ActivityDataManagerAsynchtask.
			new ActivityDataManagerAsynchtask().execute(new String[] { null });
		}

		UtilsUI.setProfilePic(mContext, mImageViewUserPic);

		super.onResume();
	}

	@Override
	protected void onPause() {

		// Paired with the registration in onResume, so private chat events are handled only while
		// the screen is in the foreground.
		unregisterReceiver(mPrivateChatEvents);
		if (mActivityStreamAdapter != null) {
			mActivityStreamAdapter.resetOptionsActiveForPostId();
			
			// Saves the newest timestamp at pause. The next updateUI can then mark rows newer than
			// it through setOldTopMsgTimestampInActivity.
			if (mActivityStreamAdapter.getSize() > 0) {
				final long adapterLatestTimeStamp = mActivityStreamAdapter.getItem(0).getTimestamp();
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
						"activity_old_top_msg_timestamp", adapterLatestTimeStamp+"");
				mActivityStreamAdapter.setOldTopMsgTimestampInActivity(adapterLatestTimeStamp);
			}
		}

		try {
			// The receiver field is nulled after unregistering, so a later pause without a new
			// registration skips the call.
			if (mBroadCastReceiverRegistered && mGroupImageSavedInCache != null) {
				unregisterReceiver(mGroupImageSavedInCache);
				mGroupImageSavedInCache = null;
			}
		}
		catch (IllegalArgumentException ie) {
			Log.e("ActivityStreamActivity", "Catched Exception - Broadcast Receiver may not be registered", ie);
		}

		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> adp, View arg1, int position,
			long arg3) {
		// Rows are dispatched by their case-insensitive type string. Each branch casts to the
		// subclass that matches that type.
		DataItem di = (DataItem) adp.getItemAtPosition(position);
		if (di != null) {
			if (di.getType().equalsIgnoreCase("private")) {
				PrivateDataItem pdi = (PrivateDataItem) di;
				UtilsActivity.openChatConversation(mContext, pdi.getGroupId(),
						pdi.getGroup());
				// Reset number of unread messages for the group
				pdi.setUnreadCount(0);
				mActivityStreamAdapter.notifyDataSetChanged();
			}
			if (di.getType().equalsIgnoreCase("public")) {
				PublicDataItem pub = (PublicDataItem) di;
				onRowClick(pub.getGrpId(), pub.getGroup(), pub.getPostId(),
						pub.getImage());
			}
			if (di.getType().equalsIgnoreCase("share")) {
				SharedDataItem sdi = (SharedDataItem) di;
				if (sdi.getShareType().equals("share")) {
					// While a replies screen is open, further taps on shared rows do nothing until
					// onActivityResult clears the flag.
					if (mFlagForOpenPubMsgRlyActivity) {
						// Do nothing
					} else {
						Intent intent = new Intent(mContext, PublicMessageViewActivity.class);
						intent.putExtra("group_id", sdi.getGrpId());
						intent.putExtra("group_name", sdi.getGroup());
						intent.putExtra("group_image_url", sdi.getImage());
						intent.putExtra("post_id", sdi.getPostId());
						intent.putExtra("share_id", sdi.getShareId());
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mContext.startActivityForResult(intent, 0);
						mFlagForOpenPubMsgRlyActivity = true;
					}
				} else if (sdi.getShareType().equals("invite")) {
					// Show the invited group in the explore view
					final GroupDataManager gdm = new GroupDataManager(mContext);
					PublicGroup publicGroup = gdm.getGroup(Long.toString(sdi.getGrpId()));
					Intent intent = new Intent(mContext, ExploreGroupViewActivity.class);
					intent.putExtra("group_id", Integer.toString(publicGroup.getGroupId()));
					intent.putExtra("group_name", publicGroup.getName());
					intent.putExtra("group_description", publicGroup.getDesc());
					intent.putExtra("group_owner", publicGroup.getAdminName());
					intent.putExtra("group_is_subscribed", publicGroup.isMember() == 1);
					intent.putExtra("group_total_post_count", Integer.toString(publicGroup.getTotalPosts()));
					intent.putExtra("group_image_url", publicGroup.getImageUrl());
					intent.putExtra("members", Long.toString(publicGroup.getTotalSubscribers()));
					intent.putExtra("group_exists", false);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mContext.startActivityForResult(intent, 123);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The bar, its link text and the title-bar picture all open the post form.
		if (v.getId() == R.id.activitystream_bottombar_rl_group
				|| v.getId() == R.id.activitystream_bottombar_tv_link
				|| v.getId() == R.id.ivTitleBarLogo) {
			UtilsActivity.openPostForm(mContext);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adp, View commItem,
			int position, long arg3) {
		DataItem di = (DataItem) adp.getItemAtPosition(position);
		boolean result = false;

		if (di != null) {
			if (di.getType().equalsIgnoreCase("public")) {
				PublicDataItem pub = (PublicDataItem) di;

				result = onItemLongClickTrigger(commItem, pub.getPostId());            
			}
		}
		return result;
	}

	/**
	 * Toggles the options menu of a public row. A long tap on a row other than the active one
	 * shows its menu, marks its post id active and hides the previously active menu, public or
	 * private. A long tap on the active row hides its menu and clears the active id. Returns true
	 * whenever the adapter exists.
	 */
	final boolean onItemLongClickTrigger(View commItem, long mPostId) {
		boolean isEventConsumed = false;
		if (mActivityStreamAdapter != null) {

			final long prevOptionsActivePostId = mActivityStreamAdapter
					.getOptionsActiveForPostId();
			final String prevOptionsActivePrivateGrpId = mActivityStreamAdapter
		            .getOptionsActiveForPrivateGrpId();
			
			View vOptionsMenu = commItem.findViewById(R.id.public_activity_row_options);

			if (prevOptionsActivePostId != mPostId) {
				// user has called long tap on different item than the one having a shown menu options							

				commItem.setBackgroundResource(R.drawable.list_clicked_backgorund);

				// reset post active for menu options
				mActivityStreamAdapter.resetOptionsActiveForPostId();
				// save current post active for menu options
				mActivityStreamAdapter
				.setOptionsActiveForPostId(mPostId);

				mActivityStreamAdapter.toggleOptionsVisibility(vOptionsMenu, true);
				// hide options menu of other items
				Animations.hideVisibleOptionsMenu(mRefreshableListView.getRefreshableView(), mActivityStreamAdapter, prevOptionsActivePostId, prevOptionsActivePrivateGrpId);
			} else {
				// hide options menu of selected item
				commItem.setBackgroundColor(getResources().getColor(android.R.color.transparent));

				// reset post active for menu options
				mActivityStreamAdapter.resetOptionsActiveForPostId();
				mActivityStreamAdapter.toggleOptionsVisibility(
						vOptionsMenu, false);
			}
			isEventConsumed = true;

			// track analytics event
			ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.LONG_TAP,
					CURRENT_SCREEN);
		}
		return isEventConsumed;
	}

	/**
	 * Opens the replies screen unless one is already open; the guard flag is cleared again in
	 * onActivityResult.
	 */
	@Override
	public void onRowClick(long grpId, String groupName, long postId,
			String imagePath) {
		if (mFlagForOpenPubMsgRlyActivity) {
			// do nothing
		} else {
			PublicDataItem item = new PublicDataItem();
			item.setGrpId(grpId);
			item.setGroup(groupName);
			item.setImage(imagePath);
			item.setPostId(postId);
			UtilsActivity.openReplies(mContext, grpId, groupName, postId,
					imagePath);
			mFlagForOpenPubMsgRlyActivity = true;
		}

	}

	@Override
	public void setupView() {
	}	

	/**
	 * Runs for every returning screen. When the explore screen returns request 123 with result
	 * 786, any newly created group is added first. Rows are then reloaded and the open-screen
	 * guard is cleared, so rows can be tapped again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When review explore group activity returns
		if (requestCode == 123
				&& resultCode == 786 && data != null) {
			if (data.hasExtra("new_group_id")) {
				// New group created, update the activity stream with this group
				// information
				int grpId = Integer.parseInt(data.getStringExtra("new_group_id"));
				if (mActivityStreamAdapter != null) {
					// Add the new group created to activity stream group so that when activityDataManager is called, it pulls
					// messages from this group 
					mActivityStreamAdapter.addGroup(grpId);
				}
			}
		}

		if (mActivityStreamAdapter != null) {
			final int currNumRows = mActivityStreamAdapter.getSize();
			if (currNumRows > 0) {
				// Ensure that with existing limit all the current messages are
				// populated in the activity stream
				final int updatedLimit = (currNumRows < sDisplayViewLimit) ? sDisplayViewLimit
						: currNumRows;
				mActivityStreamAdapter.refreshWithData(mActivityDataManager
						.getActivity(0, updatedLimit));
			} else {
				mActivityStreamAdapter.refreshWithData(mActivityDataManager
						.getActivity(0, sDisplayViewLimit));
			}
		}
		mFlagForOpenPubMsgRlyActivity = false;
	}

	@Override
	public void onBackPressed () {
		if(mActivityStreamAdapter != null) {
			/*
			 * If a public post has its options menu shown (post id greater
			 * than zero), hide it instead of leaving the screen.
			 */
			long activeForPostId = mActivityStreamAdapter.getOptionsActiveForPostId();
			String activeForPrivateGrpId = mActivityStreamAdapter
		            .getOptionsActiveForPrivateGrpId();
			if (activeForPostId > 0) {
				// reset options visibility 
				mActivityStreamAdapter.resetOptionsActiveForPostId();
				Animations.hideVisibleOptionsMenu(mRefreshableListView.getRefreshableView(), mActivityStreamAdapter, activeForPostId, activeForPrivateGrpId);
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public String getCurrentScreen() {
		return GA_TAG;
	}

	/**
	 * Registered in onResume and unregistered in onPause. Each private chat event rereads the rows
	 * from the database with the same row-count rule.
	 */
	final class PrivateChatEvent extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (mActivityStreamAdapter != null) {
				final int currNumRows = mActivityStreamAdapter.getSize();
				if (currNumRows > 0) {
					// Ensure that with existing limit all the current messages are
					// populated in the activity stream
					final int updatedLimit = (currNumRows < sDisplayViewLimit) ? sDisplayViewLimit
							: currNumRows;
					mActivityStreamAdapter.refreshWithData(mActivityDataManager
							.getActivity(0, updatedLimit));
				} else {
					mActivityStreamAdapter.refreshWithData(mActivityDataManager
							.getActivity(0, sDisplayViewLimit));
				}
			}
		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity. Each
	 * case still posts its view changes through runOnUiThread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// update UI
			case 0:
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateUI();
						/*
						 * Enable load more only when the activity stream has
						 * items and a last activity data item exists.
						 */
						if (mActivityStreamAdapter != null) {
							// Load-more stays on only when rows exist and the adapter has a last
							// activity item to page from.
							if(mActivityStreamAdapter.getSize() == 0) {
								mActivityStreamAdapter.disableLoadMore();            	
							} else if (mActivityStreamAdapter.getLastActivityDataItem() == null) {
								mActivityStreamAdapter.disableLoadMore();            	
							} else {
								mActivityStreamAdapter.enableLoadMore();            	
							}
						}
						displayOverlay(1);
						
						// Only a pull-started refresh has an open indicator. It is closed with the
						// current time formatted day, month, year and 12-hour clock.
						if (mIsExplicitRefresh && mRefreshableListView != null) {
							// sync the last updated time and stop the refresh action 
							final String updatedTime = (String) DateFormat.format(
									"dd MMM yyyy h:mm:ss aa",
									new Date(System.currentTimeMillis()));
							mRefreshableListView.completeRefreshing(updatedTime);
						}
						// Notify the unread count change with the latest timestamps
						Intent intent = new Intent("com.zalrebex.replyall.ui.unreadcountchanged");
						intent.setAction("com.zalrebex.replyall.ui.unreadcountchanged");
						intent.putExtra("activity_timestamp", mLastUpdatedActivity);
						intent.putExtra("public_timestamp", mLastUpdatedPublic);
						mContext.sendBroadcast(intent);
					}
				});
				break;
			case 1:
				if (mActivityStreamAdapter != null) {
					// Reads the next page from the database, starting at the oldest shown row's
					// timestamp. An empty or null page means no further history, so load-more is
					// turned off.
					final long timestamp = mActivityStreamAdapter.getLastActivityTimestamp();
					final List<DataItem> moreData = mActivityDataManager.getActivity(timestamp, sDisplayViewLimit);
					if (moreData != null && moreData.size() > 0) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mActivityStreamAdapter.addNewData(moreData);

							}
						});                		
					} else {
						runOnUiThread(new Runnable() {							
							
							@Override
							public void run() {
								mActivityStreamAdapter.disableLoadMore();            	
								
							}
						});
					}
				}
				break;
			case 2:
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						mActivityStreamAdapter.enableLoadMore();		
					}
				});			
				break;
			case 3:
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mActivityStreamAdapter.disableLoadMore();            	
					}
				});
				break;
			case 4:
				// Code 4 closes the indicator only for pull-started refreshes, matching the flag
				// set by the pull and connection-failure paths.
				if (mIsExplicitRefresh)
				{
					mRefreshableListView.completeRefreshing();
				}
				break;
			case 5:
				// Looks for the load-more row, marked by a tag under R.id.progressBar, in the last
				// visible child and then in the one before it. The first match is switched to its
				// not-connected state.
				final int totalViews = mRefreshableListView.getRefreshableView().getChildCount();

				if (totalViews > 0) {
					/*
					 * Handle special case when user scrolls for more items in
					 * display but last row is still last item item in adapter
					 */

					View v = null;

					if ((totalViews - 1) >= 0) {
						v = mRefreshableListView.getRefreshableView().getChildAt(totalViews - 1);
					}
					if (v != null
							&& v.getTag(R.id.progressBar) != null) {
						final View view = v;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivityStreamAdapter.setNotConnectedState(view);
							}
						});
					} else {
						// otherwise check the row before the last one
						if (totalViews > 1) {
							v = mRefreshableListView.getRefreshableView()
									.getChildAt(totalViews - 2);
							if (v != null
									&& v.getTag(R.id.progressBar) != null) {
								final View view = v;
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivityStreamAdapter
												.setNotConnectedState(view);
									}
								});
							}
						}
					}
				}
				break;

			}
		};
	};
}
