/*
 * Shows one public group as a header (name, member count, owner, description, image) above a paged
 * list of its posts, with join, leave, post and reply actions. Group fields start from intent
 * extras and are then overwritten by the locally stored group and its first stored post when a
 * matching row exists. Otherwise a group.getInfo request fills them, and its handler builds the
 * header and adapter. The adapter's load-more starts a background thread that calls
 * GroupsGetStreamAPI, and the observer registered in onCreate appends each page to the shared
 * mGroupPosts list. Comparing the saved group_id preference with mGroupId picks between own-group
 * controls and join/reply controls.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.DiscoverAPI;
import com.zalrebex.gupshup.api.GroupsGetStreamAPI;
import com.zalrebex.gupshup.api.RestClient;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.adapters.PublicGroupStreamAdapter;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.db.PublicDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;
import com.zalrebex.replyall.utils.Animations;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UtilsActivity;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicGroupStreamActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener, PublicGroupStreamAdapter.OnRowClickListener {

	private final String TAG = "PublicGroupStreamActivity";

	/**
	 * Screen name returned by getCurrentScreen.
	 */
	private String GA_TAG = "PublicGroupView";

	@Override
	public final String getCurrentScreen() {
		return GA_TAG;
	}

	/**
	 * The activity itself, used both as a Context and for runOnUiThread from API callbacks.
	 */
	Activity mContext = null;

	/**
	 * Posts cursor from PublicDataManager; only its first row is read, to seed the mFirstPost
	 * fields.
	 */
	private Cursor mCursor = null;
	private ListView mListView = null;
	private TextView mTvSubscribers = null, mTvGroupName = null,
			mTvGroupOwner = null, mTvDetails = null, mTvDescription = null;

	private RelativeLayout mRelativeLayout = null;

	private View mGroupHeaderView = null;

	private ImageLoader mImageLoader = null;
	private ImageView mIvGroupImage = null, mImageViewUserPic = null;
	private Button mBtnJoin = null, mBtnJoined = null, mBtnEditProfile = null,
			mBtnInvite = null;
	private LinearLayout mLinearLayoutMyButtons;

	private DiscoverAPI mDiscoverAPI = null;
	private GroupsGetStreamAPI mGroupsGetStreamAPI = null;

	/**
	 * Filled first from intent extras, then overwritten by the local database or by the
	 * group.getInfo response, so the last source to run wins.
	 */
	private String mGroupName = "", mGroupId = "",
			mGroupOwner = "", mGroupDesc = "", mGroupMemCount = "",
			mGroupImageUrl = "", mGupshupGroupId = "";
	/**
	 * mIsGroupExist decides whether the header and adapter are built at once in onCreate or only
	 * after the network reply.
	 */
	private boolean mIsMember = false, mIsGroupExist = false;
	/**
	 * -1 means no locally stored post, which onClick checks with a less-than-zero test.
	 */
	private int mFirstPostId = -1;
	private String mFirstPostMsg;
	private int mFirstPostReplyCount, mFirstPostFavCount,
			mFirstPostRepostCount;

	/**
	 * Set in onResume and cleared in onPause so the receiver is unregistered at most once per
	 * registration.
	 */
	private boolean mBroadCastReceiverRegistered = false;
	protected BroadcastReceiver mGroupImageSavedInCache = null;

	// For public group stream
	ArrayList<GroupsGetStreamAPI.GroupPostStream> mGroupPosts = new ArrayList<GroupsGetStreamAPI.GroupPostStream>();

	/**
	 * Row limit passed to the PublicDataManager post queries.
	 */
	private int listLimit;
	PublicGroupStreamAdapter mPublicGroupStreamAdapter;
	/**
	 * Used by the cache broadcast receiver to reload the group's image URL.
	 */
	private GroupDataManager gdm;
	/**
	 * Handed to the adapter; it comes from the local database, from a placeholder holding only id
	 * and name, or from the stream API's group details.
	 */
	PublicGroup mPublicGroup = null;
	protected boolean mJoinSuccess = false;
	protected boolean mDataChanged = false;
	/**
	 * Kept as a field so the dialog's own yes-listener can dismiss it.
	 */
	private CustomDialogs customDialogs;

	/**
	 * Resolves the group from extras, then the local store, then the network, and wires the stream
	 * observer and header buttons; the header views come from setupView, which must have run
	 * before they are touched here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Holds the group-details lookup; it is read again after the if chain to copy the stored
		// group's fields.
		Cursor cursor = null;

		// Android requires window features to be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_stream);

		mContext = this;
		// Get LogedIn Profile Info and GroupId
		mGupshupGroupId = SharedPrefrencesUtils.getStringSharedPreferences(
				mContext, "group_id");

		// Every extra is optional; a missing one keeps its empty-string or false default.
		Intent intent = getIntent();
		if (intent.hasExtra("group_id")) {
			mGroupId = intent.getStringExtra("group_id");
		}
		if (intent.hasExtra("group_name")) {
			mGroupName = intent.getStringExtra("group_name");
		}
		if (intent.hasExtra("description")) {
			mGroupDesc = intent.getStringExtra("description");
		}
		if (intent.hasExtra("owner")) {
			mGroupOwner = intent.getStringExtra("owner");
		}
		intent.hasExtra("posts_count");
		if (intent.hasExtra("image")) {
			mGroupImageUrl = intent.getStringExtra("image");
		}
		if (intent.hasExtra("members")) {
			mGroupMemCount = intent.getStringExtra("members");
		}
		if (intent.hasExtra("member")) {
			mIsMember = intent.getBooleanExtra("member", false);
		}
		if (intent.hasExtra("group_exist")) {
			mIsGroupExist = intent.getBooleanExtra("group_exist", false);
		}

		// Initialize data managers and APIs
		gdm = new GroupDataManager(mContext);
		mImageLoader = new ImageLoader(getApplicationContext());
		mDiscoverAPI = new DiscoverAPI(mContext);
		mGroupsGetStreamAPI = new GroupsGetStreamAPI(mContext);
		// Observer for stream pages; every terminal callback ends the progress indicator.
		mGroupsGetStreamAPI.addObservers(new APIResponseListener() {

			@Override
			public void onSuccess(Map<String, Object> data) {
				endProgress();
				if (data != null) {

					// An empty owner-details string hides the details line instead of showing a
					// blank row.
					if (data.containsKey("success_owner_details")) {
						String groupOwner = (String) data
								.get("success_owner_details");
						if (groupOwner.length() > 0) {
							mTvDetails.setText(groupOwner);
						} else {
							mTvDetails.setVisibility(View.GONE);
						}
					}

					if (data.containsKey("success_group_details")) {
						mPublicGroup = (PublicGroup) data
								.get("success_group_details");
					}

					// Pages are applied only once updateUI has built the adapter; earlier results
					// are dropped.
					if (data.containsKey("success_get_stream")
							&& mPublicGroupStreamAdapter != null) {

						if (mGroupPosts == null) {

							mGroupPosts = (ArrayList<GroupsGetStreamAPI.GroupPostStream>) data
									.get("success_get_stream");

							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mPublicGroupStreamAdapter
											.notifyDataSetChanged();
								}
							});
						} else {

							ArrayList<GroupsGetStreamAPI.GroupPostStream> tempGrpPosts = (ArrayList<GroupsGetStreamAPI.GroupPostStream>) data
									.get("success_get_stream");

							// An empty page means no more posts, so load-more is switched off;
							// otherwise the page is appended, e.g. 20 shown posts plus a page of
							// 10 gives 30.
							if (tempGrpPosts.size() == 0) {

								mPublicGroupStreamAdapter.disableLoadMore();
							} else {

								for (GroupsGetStreamAPI.GroupPostStream g : tempGrpPosts) {
									mGroupPosts.add(g);
								}

								// The request is started from RefreshModelData's background
								// thread, and adapter notifications must be posted to the UI
								// thread.
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mPublicGroupStreamAdapter
												.notifyDataSetChanged();
									}
								});
							}
						}
					}
				}
			}

			@Override
			public void onError(Map<String, Object> data) {
				endProgress();
			}

			@Override
			public void onStart(Map<String, Object> data) {
				// This will avoid progress dialog to appear after stream
				// refresh
				if (mGroupPosts == null) {
					startProgress();
				}
			}

			@Override
			public void onFinish() {
				endProgress();
			}

			// Unlike onError, a lost connection also shows the no-connection message.
			@Override
			public void onConnectionFailure() {
				endProgress();
				showNoConnError();
			}
		});

		TextView titleTextView = (TextView) findViewById(R.id.textViewType);
		titleTextView.setText(mGroupName);

		// Lookup by id takes priority and lookup by name is the fallback; with neither, the group
		// is treated as not stored.
		if (!TextUtils.isEmpty(mGroupId)) {
			cursor = mContext.getContentResolver().query(
					DataProvider.URI_PUBLIC_GROUP_DETAILS,
					new String[] { "group_id" },
					"group_id = ?",
					new String[] { mGroupId }, null);
			// A matching row marks the group as stored and loads its posts from the local
			// database.
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				mIsGroupExist = true;
				mCursor = PublicDataManager.getPostsInGroupByGroupId(mContext,
						mGroupId, listLimit);
			}
		} else if (!TextUtils.isEmpty(mGroupName)) {
			cursor = mContext.getContentResolver().query(
					DataProvider.URI_PUBLIC_GROUP_DETAILS,
					new String[] { "group_id" },
					"name = ?",
					new String[] { mGroupName }, null);
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				mIsGroupExist = true;
				mCursor = PublicDataManager.getPostsInGroupByGroupName(
						mContext, mGroupName, listLimit);
			}
		} else {
			mIsGroupExist = false;
		}

		// The cursor is reused here to copy the stored fields; mGroupId becomes the database's
		// integer id, so a name-only lookup also ends with an id.
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {

			mGroupId = String.valueOf(cursor.getInt(0));

			mPublicGroup = new GroupDataManager(mContext).getGroup(mGroupId);
			mGroupName = mPublicGroup.getName();
			mGroupDesc = mPublicGroup.getDesc();
			mGroupImageUrl = mPublicGroup.getImageUrl();
			mGroupMemCount = String.valueOf(mPublicGroup.getTotalSubscribers());
			mGroupOwner = mPublicGroup.getAdminName();

			// Membership is stored as an int, where 1 means member.
			if (mPublicGroup.isMember() == 1) {
				mIsMember = true;
			} else {
				mIsMember = false;
			}
		} else {

			// Placeholder for an unstored group so the adapter still gets an object; the id is 0
			// when no id was passed.
			mPublicGroup = new PublicGroup();
			if (!TextUtils.isEmpty(mGroupId)) {
				mPublicGroup.setGroupId(Integer.valueOf(mGroupId));
			} else {
				mPublicGroup.setGroupId(0);
			}
			mPublicGroup.setName(mGroupName);
		}

		// The first stored post overwrites id and name and is what a reply from the message bar
		// targets.
		if (mCursor != null && !mCursor.isClosed() && mCursor.moveToFirst()) {

			mGroupId = String.valueOf(mCursor.getInt(mCursor
					.getColumnIndex("group_id")));
			mGroupName = mCursor.getString(mCursor
					.getColumnIndex("name"));
			mFirstPostId = mCursor.getInt(mCursor
					.getColumnIndex("post_id"));
			mFirstPostMsg = mCursor.getString(mCursor
					.getColumnIndex("msg"));
			mFirstPostReplyCount = mCursor.getInt(mCursor
					.getColumnIndex("reply_count"));
			mFirstPostFavCount = mCursor.getInt(mCursor
					.getColumnIndex("favorite_count"));
			mFirstPostRepostCount = mCursor.getInt(mCursor
					.getColumnIndex("repost_count"));
		}

		// Own group means the saved group_id equals this group id, ignoring case; both branches
		// differ only in the message hint.
		if (!TextUtils.isEmpty(mGupshupGroupId)
				&& mGupshupGroupId.equalsIgnoreCase(mGroupId)) {

			String hintString = this.getString(R.string.hintPostQuestion) + " "
					+ mGroupName;
			((TextView) findViewById(R.id.editTextMessage)).setHint(hintString);
			updateJoinStatus(mIsMember);
		} else {

			String hintString = this.getString(R.string.hintReplyQuestion)
					+ " " + mGroupName;
			((TextView) findViewById(R.id.editTextMessage)).setHint(hintString);
			updateJoinStatus(mIsMember);
		}

		// Stored groups render immediately; otherwise the handler renders after group.getInfo
		// succeeds, and with neither id nor name no request is sent and no adapter is built.
		if (mIsGroupExist) {
			populateHeader();
			updateUI();
		} else {

			// Fetch group info; the handler populates header and makes adapter
			RequestParams params = new RequestParams();
			params.put("method", "group.getInfo");
			params.put("v", "1.1");

			if (!TextUtils.isEmpty(mGroupId)) {
				params.put("groupId", mGroupId);
				params.put("token", SharedPrefrencesUtils
						.getStringSharedPreferences(mContext,
								"token"));
				RestClient.get(mContext, Configuration.getGupShupBaseUrl(),
						params, grpInfoHandler);
			} else if (!TextUtils.isEmpty(mGroupName)) {
				params.put("group", mGroupName);
				params.put("token", SharedPrefrencesUtils
						.getStringSharedPreferences(mContext,
								"token"));
				RestClient.get(mContext, Configuration.getGupShupBaseUrl(),
						params, grpInfoHandler);
			}
		}

		// Taps on the message bar and its text field are routed to onClick.
		mRelativeLayout.setOnClickListener(this);
		findViewById(R.id.editTextMessage).setOnClickListener(this);

		// Invite and edit-profile buttons are wired only for the user's own group, the only case
		// where updateJoinStatus shows them.
		if (!TextUtils.isEmpty(mGupshupGroupId)
				&& mGupshupGroupId.equalsIgnoreCase(mGroupId)) {
			mBtnInvite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, InviteFriendsActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});

			mBtnEditProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, ProfileActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}

	}

	/**
	 * Parses response.success.info.group and info.owner; a group object lacking id, imageUrl or
	 * totalSubscribers throws in getString, and the catch then skips building the header and
	 * adapter.
	 */
	JsonHttpResponseHandler grpInfoHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			startProgress();
		};

		@Override
		public void onSuccess(JSONObject jObject) {
			endProgress();

			try {
				if (jObject.has("response")) {

					JSONObject jResponse = jObject.getJSONObject("response");
					if (jResponse.has("success")) {

						JSONObject jSucess = jResponse.getJSONObject("success");
						if (jSucess.has("info")) {

							JSONObject jInfo = jSucess.getJSONObject("info");
							if (jInfo.has("group")) {

								JSONObject grpObj = jInfo.getJSONObject("group");
								mGroupId = grpObj.getString("id");
								mGroupImageUrl = grpObj.getString("imageUrl");
								mGroupMemCount = grpObj.getString("totalSubscribers");
								if (grpObj.has("description")) {
									mGroupDesc = grpObj.getString("description");
								}
							}
							if (jInfo.has("owner")) {
								JSONObject owner = jInfo.getJSONObject("owner");
								if (owner.has("profile")) {
									JSONObject profile = owner.getJSONObject("profile");

									mGroupOwner = profile.getString("profileName");
								}
							}
						}
						// Set whenever a success object exists, even if info or group is absent;
						// membership is then read from Cache by group id.
						mIsGroupExist = true;
						mIsMember = Cache.contains(String.valueOf(mGroupId));

						// The header must be filled before updateUI adds it to the list.
						populateHeader();
						updateUI();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};

		@Override
		public void onFailure(Throwable error) {
			endProgress();
			if (error != null && error.getMessage() != null) {
				error.getMessage();
			}
		}

		@Override
		public void onFinish() {
			endProgress();
		};

		@Override
		public void onConnectionFailure() {
			endProgress();
		};

		@Override
		public void onResponseError(String tag) {
			String errMsg = "Error parsing JSON: " + tag;
		};
	};

	/**
	 * A new receiver is created on each resume; on the cache broadcast it refreshes the user
	 * picture and reloads the group image URL from the database.
	 */
	@Override
	protected void onResume() {

		mGroupImageSavedInCache = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				UtilsUI.setProfilePic(mContext, mImageViewUserPic);

				PublicGroup publicGroup = gdm.getGroup(mGroupId);
				mGroupImageUrl = publicGroup.getImageUrl();
				mImageLoader.DisplayImage(mGroupImageUrl, mIvGroupImage);
			}
		};
		registerReceiver(mGroupImageSavedInCache, new IntentFilter(
				"GROUP_IMAGE_SAVED_IN_CACHE"));
		mBroadCastReceiverRegistered = true;
		super.onResume();
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
	 * which is caught and logged.
	 */
	@Override
	protected void onPause() {

		try {
			if (mBroadCastReceiverRegistered) {

				if (mGroupImageSavedInCache != null) {
					unregisterReceiver(mGroupImageSavedInCache);
					mGroupImageSavedInCache = null;
				}
				mBroadCastReceiverRegistered = false;
			}
		} catch (IllegalArgumentException ie) {
			Log.e(TAG,
					"Catched Exception - Broadcast Receiver may not be registered",
					ie);
		}

		super.onPause();
	}

	/**
	 * Fetches one stream page for the given timestamp (default -1) off the UI thread; results
	 * arrive through the observer set in onCreate, and a new instance is needed per request
	 * because a Thread starts only once.
	 */
	public final class RefreshModelData extends Thread {
		long timestamp = -1;

		/**
		 * Lowers priority so paging does not compete with UI work, then starts the thread.
		 */
		public void execute() {
			setPriority(Thread.MIN_PRIORITY);
			start();
		}

		@Override
		public void run() {

			if (mGroupsGetStreamAPI != null) {
				mGroupsGetStreamAPI.groupGetStream(mGroupId, mGroupName,
						timestamp);
			}
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
	}

	/**
	 * The header is inflated with the list as parent only for layout parameters and not attached;
	 * updateUI attaches it with addHeaderView.
	 */
	@Override
	public final void setupView() {
		mListView = (ListView) findViewById(R.id.listViewItems);

		mImageViewUserPic = (ImageView) findViewById(R.id.imageViewUserPic);

		// Inflate header first
		mGroupHeaderView = getLayoutInflater().inflate(
				R.layout.partial_group_stream_header, mListView, false);
		View view = mGroupHeaderView;
		mTvSubscribers = (TextView) view.findViewById(R.id.textMemCount);
		mTvGroupName = (TextView) view.findViewById(R.id.textGroupName);
		mTvGroupOwner = (TextView) view.findViewById(R.id.textGroupsOwner);
		mTvDetails = (TextView) view.findViewById(R.id.textDetails);
		mTvDescription = (TextView) view.findViewById(R.id.textDescription);
		mIvGroupImage = (ImageView) view.findViewById(R.id.imageViewGroupType);
		mBtnJoin = (Button) view.findViewById(R.id.buttonJoin);
		mBtnJoined = (Button) view.findViewById(R.id.buttonUnjoined);
		mBtnEditProfile = (Button) view.findViewById(R.id.btnEditProfile);
		mBtnInvite = (Button) view.findViewById(R.id.btnInvite);
		mLinearLayoutMyButtons = (LinearLayout) view
				.findViewById(R.id.linearLayoutMyGroupButtons);

		mRelativeLayout = (RelativeLayout) findViewById(R.id.relativeTextMessage);
	}

	/**
	 * Member count text: a value already containing "members" is shown as is, "1" gets the
	 * singular word, and anything else, e.g. "12", gets the plural.
	 */
	private void populateHeader() {

		mTvGroupName.setText(mGroupName);

		if (mGroupMemCount != null && mGroupMemCount.contains("members")) {
			mTvSubscribers.setText(mGroupMemCount);
		} else if (mGroupMemCount.equalsIgnoreCase("1")) {
			mTvSubscribers.setText(mGroupMemCount + " " + mContext.getString(R.string.txtMember));
		} else {
			mTvSubscribers.setText(mGroupMemCount + " " + mContext.getString(R.string.txtMembers));
		}

		// An empty owner or description hides its view rather than leaving a blank line.
		if (mGroupOwner != null && mGroupOwner.length() > 0) {
			mTvGroupOwner.setText(mGroupOwner);
		} else {
			mTvGroupOwner.setVisibility(View.GONE);
		}

		if (mGroupDesc != null && mGroupDesc.length() > 0) {
			mTvDescription.setText(mGroupDesc);
		} else {
			mTvDescription.setVisibility(View.GONE);
		}

		if (mIvGroupImage != null) {
			mImageLoader.DisplayImage(mGroupImageUrl, mIvGroupImage);
		}

		((TextView) findViewById(R.id.textViewType)).setText(mGroupName);
		((ImageView) findViewById(R.id.imageViewType))
				.setVisibility(View.GONE);
		((TextView) findViewById(R.id.editTextMessage))
				.setText(getString(R.string.hintReplyQuestion) + " "
						+ mGroupName);

		updateJoinStatus(mIsMember);
	}

	/**
	 * The header is added before setAdapter so it is part of the list's wrapped adapter.
	 */
	private void updateUI() {
		// Make adapter
		mListView.addHeaderView(mGroupHeaderView);
		mPublicGroupStreamAdapter = new PublicGroupStreamAdapter(this,
				mGroupPosts, mGenericHandler, mPublicGroup);
		mListView.setAdapter(mPublicGroupStreamAdapter);

		if (mPublicGroupStreamAdapter != null) {
			mPublicGroupStreamAdapter
					.setOnItemLongClickListener(new PublicGroupStreamAdapter.OnPublicGroupItemLongClickListener() {
						@Override
						public boolean onItemLongClickEvent(View commItem,
								long postId) {
							return onItemLongClickTrigger(commItem, postId);
						}
					});

			mPublicGroupStreamAdapter
					.setOnLoadMoreListener(new PublicGroupStreamAdapter.OnLoadMoreListener() {
						@Override
						public void onLoadMore(long timestamp) {

							// Each load-more request runs on its own RefreshModelData thread using
							// the timestamp the adapter passes.
							RefreshModelData refreshModelData = new RefreshModelData();
							refreshModelData.setTimestamp(timestamp);
							refreshModelData.execute();
						}
					});

			mPublicGroupStreamAdapter.setOnRowClickListener(this);

		}
	}

	/**
	 * Ignored while the adapter is opening an options menu, so a long-press does not also open the
	 * replies screen.
	 */
	@Override
	public final void onRowClick(long groupId, String groupName, long postId,
			String image) {
		if (!mPublicGroupStreamAdapter.isOpeningMenu()) {
			UtilsActivity.openReplies(mContext, groupId, groupName, postId, image);
		}
	}
	
	/**
	 * Own group shows the invite/edit buttons and hides both join buttons; otherwise exactly one
	 * of Join or Joined is visible.
	 */
	private void updateJoinStatus(boolean isJoined) {

		if (!TextUtils.isEmpty(mGupshupGroupId)
				&& mGupshupGroupId.equalsIgnoreCase(mGroupId)) {
			mLinearLayoutMyButtons.setVisibility(View.VISIBLE);
			mBtnJoined.setVisibility(View.GONE);
			mBtnJoin.setVisibility(View.GONE);

		} else {

			mLinearLayoutMyButtons.setVisibility(View.GONE);

			if (isJoined) {
				mBtnJoin.setVisibility(View.GONE);
				mBtnJoined.setVisibility(View.VISIBLE);
				mBtnJoined.setEnabled(true);
				mBtnJoined.setText(getResources().getString(R.string.txtJoined));
				mBtnJoined.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Disabled while the leave dialog is built and re-enabled right after show
						// returns.
						mBtnJoined.setEnabled(false);

						customDialogs = new CustomDialogs(getResources().getString(R.string.txtleaveGroup), getResources().getString(R.string.txtareYouLeaveRoom),
											PublicGroupStreamActivity.this, new View.OnClickListener() {
												@Override
												public void onClick(View paramView) {
													mBtnJoined.setEnabled(false);
													// Only the yes button leaves the group and closes
													// the dialog; other ids do nothing in this listener.
													switch (paramView.getId()) {
													case R.id.btn_yes_ynd:
														if (mDiscoverAPI != null) {
															mDiscoverAPI.leaveRoom(mGroupId);
														}
														customDialogs.dismiss();
														break;
												 }
											  }
										});

						customDialogs.show();
						mBtnJoined.setEnabled(true);
					}
				});
			} else {
				mBtnJoined.setVisibility(View.GONE);
				mBtnJoin.setVisibility(View.VISIBLE);
				mBtnJoin.setText(getResources().getString(R.string.txtJoin));
				mBtnJoin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Join sends the request only; the buttons are not switched in this
						// listener.
						mDiscoverAPI.joinRoom(mGroupId, mGroupName);
					}
				});
			}
		}
	}

	/**
	 * Own group opens the post form; other groups open a reply to the first stored post, or to
	 * post -1 with an empty message when none is stored.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.relativeTextMessage
				|| v.getId() == R.id.editTextMessage) {

			if (!TextUtils.isEmpty(mGupshupGroupId)
					&& mGupshupGroupId.equalsIgnoreCase(mGroupId)) {

				UtilsActivity.openPostForm(mContext);
			} else {

				PublicDataItem publicDataItem = new PublicDataItem();
				Long grpId = null;
				// An empty or non-numeric id leaves grpId null instead of failing.
				try {
					grpId = Long.valueOf(mGroupId);
				} catch (NumberFormatException e) {
					// Group id is missing or not numeric
				}
				publicDataItem.setGrpId(grpId);
				publicDataItem.setGroup(mGroupName);
				publicDataItem.setImage(mGroupImageUrl);

				if (mFirstPostId < 0) {
					publicDataItem.setPostId(-1L);
					publicDataItem.setMessage("");
				} else {
					publicDataItem.setPostId(mFirstPostId);
					publicDataItem.setMessage(mFirstPostMsg);
					publicDataItem.setReplyCount(mFirstPostReplyCount);
					publicDataItem.setFavoriteCount(mFirstPostFavCount);
					publicDataItem.setRepostCount(mFirstPostRepostCount);
				}

				UtilsActivity.openPostReply(mContext, publicDataItem);
			}

		}
	}

	
	/**
	 * Toggles a row's options menu: with post 5 open, long-pressing post 8 highlights 8, marks it
	 * active, shows its menu and hides 5's; long-pressing 8 again clears the highlight and the
	 * active id and hides the menu; it always returns true to consume the press.
	 */
	private boolean onItemLongClickTrigger(View commItem, long postId) {

		long prevOptionsActivePostId = mPublicGroupStreamAdapter
				.getOptionsActiveForPostId();

		// Find reference of optionsMenu in the layout
		View vOptionsMenu = commItem.findViewById(R.id.options_menu);

		String logMsg = "adapter.getOptionsActiveForPostId(): "
				+ mPublicGroupStreamAdapter.getOptionsActiveForPostId()
				+ " | postId: " + postId;

		if (prevOptionsActivePostId != postId) {

			// Highlight the selected item
			commItem.setBackgroundResource(R.drawable.podium_item_selected);

			// Set clicked comment's postId as optionsMenuVisibleForPostId and
			// showing the visible options menu
			mPublicGroupStreamAdapter.setOptionsActiveForPostId(postId);
			mPublicGroupStreamAdapter.toggleOptionsVisibility(vOptionsMenu,
					true);

			Animations.hideVisibleOptionsMenu(mListView,
					mPublicGroupStreamAdapter, prevOptionsActivePostId);

		} else {
			// Setting the original background color after item losses focus
			commItem.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));

			mPublicGroupStreamAdapter.resetOptionsActiveForPostId();
			mPublicGroupStreamAdapter.toggleOptionsVisibility(vOptionsMenu,
					false);
		}

		return true;
	}

	/**
	 * The header row carries null data, so a long-press on it yields null and returns false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adp, View commItem,
			int position, long arg3) {

		GroupsGetStreamAPI.GroupPostStream gps = (GroupsGetStreamAPI.GroupPostStream) adp
				.getItemAtPosition(position);

		if (gps != null) {
			return onItemLongClickTrigger(commItem, gps.getMsgId());
		}

		return false;
	}

	/**
	 * The first back press only closes an open options menu (active id above 0); otherwise it
	 * returns result code 0 with leave set to "no" and finishes.
	 */
	@Override
	public void onBackPressed() {

		if (mPublicGroupStreamAdapter != null) {

			long prevOptionsActivePostId = mPublicGroupStreamAdapter
					.getOptionsActiveForPostId();

			if (prevOptionsActivePostId > 0) {

				mPublicGroupStreamAdapter.resetOptionsActiveForPostId();
				Animations.hideVisibleOptionsMenu(mListView,
						mPublicGroupStreamAdapter, prevOptionsActivePostId);

				return;
			}
		}

		Intent i = new Intent();
		i.putExtra("leave", "no");
		setResult(0, i);
		finish();
		// super.onBackPressed can throw IllegalStateException, which is logged instead of
		// crashing.
		try {
			super.onBackPressed();
		} catch (IllegalStateException e) {
			Log.e(TAG, "ERROR IN super.onBackPressed", e);
		}
	}

}
