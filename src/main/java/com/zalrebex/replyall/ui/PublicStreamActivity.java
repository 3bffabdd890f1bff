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
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.JoinedGroupsStreamAPI;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.adapters.ActivityStreamAdapter;
import com.zalrebex.replyall.adapters.PublicStreamAdapter;
import com.zalrebex.replyall.db.PublicDataManager;
import com.zalrebex.replyall.utils.Animations;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.RefreshableListView;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.Date;
import java.util.Map;

/**
 * Shows a list of the public messages
 */
public class PublicStreamActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		PublicStreamAdapter.OnRowClickListener {

	/**
	 * Display view limit for the public home page
	 */
	private static int DISPLAY_VIEW_LIMIT = 15;
	private Activity mContext;
	private final String GA_TAG = "PublicHome";

	private int grpIdCol;
	private int grpNameCol;
	private int postIdCol;
	private int imageIdCol;
	protected long lastTimestamp;
	TextView tv;
	private Cursor mCursor = null;
	private ImageView mImageViewUserPic = null;
	private RelativeLayout mBottomMenu;
	PublicStreamAdapter mPublicStreamAdapter;
	private JoinedGroupsStreamAPI mJoinedGroupsStreamAPI = null;
	int loadViewCount = 0;
	long lastupdatedActivity = 0, lastupdatedPublic = 0;

	RelativeLayout rlNoUpdates = null;
	private boolean mBroadCastReceiverRegistered = false;
	protected BroadcastReceiver mGroupImageSavedInCache = null;
	protected BroadcastReceiver mRepostDone = null;
	protected BroadcastReceiver mFavoriteClicked = null;

	/**
	 * Shows a "Refreshing..." toast for every message it receives.
	 */
	Handler handler = new Handler() {
		public final void handleMessage(Message paramAnonymousMessage) {
			Toast.makeText(getApplicationContext(), "Refreshing...",
					Toast.LENGTH_SHORT).show();
			super.handleMessage(paramAnonymousMessage);
		}
	};

	private long newLatestMsgTimeStamp = 0;

	/**
	 * Custom Handler to perform UI Actions
	 */
	Handler lvHandler = new Handler() {
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				lastupdatedActivity = SharedPrefrencesUtils
						.getLongSharedPreferences(mContext,
								"activity_visit_timestamp");
				lastupdatedPublic = SharedPrefrencesUtils.getLongSharedPreferences(mContext,
						"public_visit_timestamp");
				displayOverlay(2);
				long oldTopMsgInPublicDb = SharedPrefrencesUtils
						.getLongSharedPreferences(mContext,
								"public_old_top_msg_timestamp");
				if (mRefreshableListView != null) {
					// Set text according to the time
					String currentTime = (String) DateFormat.format(
							"dd MMM yyyy h:mm:ss aa", new Date(System.currentTimeMillis()));

					mRefreshableListView.completeRefreshing(currentTime); // In
																			// case
																			// the
																			// pull-to-refresh
																			// pane
																			// is
																			// visible
																			// while
																			// the
																			// sync
																			// is
																			// complete
				}
				// Update unread counts
				Intent intent = new Intent("com.zalrebex.replyall.ui.unreadcountchanged");
				intent.setAction("com.zalrebex.replyall.ui.unreadcountchanged");
				intent.putExtra("activity_timestamp", lastupdatedActivity);
				intent.putExtra("public_timestamp", lastupdatedPublic);
				PublicDataManager publicDataManager = new PublicDataManager();
				int unreadCount = publicDataManager.getPublicUnreadMsgCount(mContext,
						oldTopMsgInPublicDb);
				mPublicStreamAdapter.setDemarcatingPosition(unreadCount);
				mContext.sendBroadcast(intent);
				runOnUiThread(new Runnable() {
					public final void run() {
						updateUI();
						if (mPublicStreamAdapter == null)
							initUI();
						if (mPublicStreamAdapter != null) {

							mPublicStreamAdapter.enableLoadMore();
						}
					}
				});
				break;
			case 1:
				mCursor = mContext.getContentResolver().query(
						DataProvider.URI_PUBLIC_STREAM,
						null,
						null,
						null,
						"time_stamp DESC LIMIT " + String.valueOf(loadViewCount));

				runOnUiThread(new Runnable() {
					public final void run() {
						if (mPublicStreamAdapter == null) {
							initUI();
						}
						if (mPublicStreamAdapter != null) {
							mPublicStreamAdapter.changeCursor(mCursor);
						}
					}
				});

				break;
			case 2:
				runOnUiThread(new Runnable() {
					public final void run() {
						if (mPublicStreamAdapter == null)
							initUI();
						if (mPublicStreamAdapter != null) {
							mPublicStreamAdapter.enableLoadMore();
						}
					}
				});
				break;

			case 3:
				runOnUiThread(new Runnable() {
					public final void run() {
						if (mPublicStreamAdapter == null)
							initUI();
						if (mPublicStreamAdapter != null) {
							mPublicStreamAdapter.disableLoadMore();
						}
					}
				});

				break;

			case 4:
				runOnUiThread(new Runnable() {
					public final void run() {
						mRefreshableListView.completeRefreshing();
					}
				});

				break;

			case 5:
				// Show the not-connected state on the load-more footer, which is the last or second-last child
				if (mRefreshableListView.getRefreshableView().getChildCount() > 0) {
					View child = null;
					int lastWidgetId = mRefreshableListView.getRefreshableView().getChildCount() - 1;

					if (lastWidgetId >= 0)
						child = mRefreshableListView.getRefreshableView().getChildAt(lastWidgetId);
					if (child != null && child.getTag(R.id.progress) != null) {
						final View view = child;
						runOnUiThread(new Runnable() {
							public final void run() {
								mPublicStreamAdapter.setNotConnectedState(view);
							}
						});
					} else {
						if (mRefreshableListView.getRefreshableView().getChildCount() > 1) {
							child = mRefreshableListView.getRefreshableView()
									.getChildAt(mRefreshableListView.getRefreshableView().getChildCount() - 2);
							if (child != null && child.getTag(R.id.progress) != null) {
								final View view = child;
								runOnUiThread(new Runnable() {
									public final void run() {
										if (mPublicStreamAdapter == null)
											initUI();
										if (mPublicStreamAdapter != null) {
											mPublicStreamAdapter.setNotConnectedState(view);
										}
									}
								});
							}
						}
					}
				} else {
					String s = "mRefreshableListView.getChildCount(): "
							+ mRefreshableListView.getChildCount();

				}
				break;
			}

		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (mPublicStreamAdapter != null) {
			mPublicStreamAdapter.resetOptionsActiveForPostId();
			long topOldMsgInPublicDb = SharedPrefrencesUtils.getLongSharedPreferences(mContext,
					"public_old_top_msg_timestamp");
			// Remember the newest message shown so later unread messages can be marked
			if (mPublicStreamAdapter.getLatestMsgTimeStamp() > topOldMsgInPublicDb) {
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
						"public_old_top_msg_timestamp",
						"" + mPublicStreamAdapter.getLatestMsgTimeStamp());
			}
		}
		try {
			if (mBroadCastReceiverRegistered) {
				if (mGroupImageSavedInCache != null) {
					unregisterReceiver(mGroupImageSavedInCache);
					mGroupImageSavedInCache = null;
				}
				if (mRepostDone != null) {
					unregisterReceiver(mRepostDone);
					mRepostDone = null;
				}
				if (mFavoriteClicked != null) {
					unregisterReceiver(mFavoriteClicked);
					mFavoriteClicked = null;
				}
				mBroadCastReceiverRegistered = false;
			}
		} catch (IllegalArgumentException e) {
			Log.e("PublicStream", "Catched Exception - Broadcast Receiver may not be registered", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_home);
		mImageViewUserPic = (ImageView) findViewById(R.id.user_pic);
		mBottomMenu = (RelativeLayout) findViewById(R.id.public_utility_menu);
		tv = (TextView) findViewById(R.id.tv);
		findViewById(R.id.tv).setOnClickListener(this);
		mImageViewUserPic.setOnClickListener(this);

		mRefreshableListView = (RefreshableListView) findViewById(R.id.listview);
		mRefreshableListView.setOnItemClickListener(this);
		mRefreshableListView.setOnItemLongClickListener(this);

		mRefreshableListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public final void onRefresh(PullToRefreshBase<ListView> arg0) {
						if (!Connectivity.isConnected(mContext)) {
							new Thread() {
								public final void run() {
									showNoConnErrorToast();
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									lvHandler.sendEmptyMessage(4);
								}
							}.start();
							return;
						} else {
							new RefreshData(false).execute();
							return;
						}
					}
				});


		mBottomMenu.setOnClickListener(this);

		mContext = this;

		// On the first visit use the configured view limit
		String muserViewLimit = this.mContext
				.getString(R.string.activity_owner_notifications_limit_by_user);
		try {
			boolean reload = SharedPrefrencesUtils.getBooleanSharedPreferences(mContext,
					"public_first_visit");

			if (reload) {
				DISPLAY_VIEW_LIMIT = Integer.parseInt(muserViewLimit);
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
						"public_first_visit", false);
			}

			loadViewCount = DISPLAY_VIEW_LIMIT;
		} catch (NumberFormatException e) {
			String s = "Error loading configured activity_limit. Using default: "
					+ DISPLAY_VIEW_LIMIT;
		}

		/*
		 * Create the cursor here. A callback will be received from
		 * JoinedGroupsStreamAPI ( Response to a HTTP request ) once data is
		 * received & DB is updated. When the callback will be received
		 * updateUI() will called and the adapter will then be populated and
		 * data from DB will be picked from the already created cursor object.
		 */

		mCursor = mContext.getContentResolver().query(DataProvider.URI_PUBLIC_STREAM, null,
				null, null,
				"time_stamp DESC LIMIT " + String.valueOf(DISPLAY_VIEW_LIMIT));

		if ((mCursor != null) && (!mCursor.isClosed()) && (mCursor.moveToFirst())) {
			if (mCursor.getCount() > 0) {
				hideUserHint();
			}

			grpIdCol = mCursor.getColumnIndex("group_id");
			grpNameCol = mCursor.getColumnIndex("name");
			postIdCol = mCursor.getColumnIndex("post_id");
			imageIdCol = mCursor.getColumnIndex("image_url");

			initUI();

		}

		mJoinedGroupsStreamAPI = new JoinedGroupsStreamAPI(mContext);
		mJoinedGroupsStreamAPI.addObservers(new APIResponseListener() {

			@Override
			public final void onStart(Map<String, Object> parameterMap) {

			}

			@Override
			public final void onError(Map<String, Object> parameterMap) {
				if (parameterMap != null) {
					if (parameterMap.containsKey("ERROR")) {
						Utils.showDialog(mContext, getString(R.string.error),
								getString(R.string.failed_to_refresh));
					}
				}
			}

			@Override
			public final void onSuccess(Map<String, Object> parameterMap) {

				if (PublicDataManager.getPublicItemsCount(mContext) == 0) {
					lvHandler.sendEmptyMessage(3);
					lvHandler.sendEmptyMessage(0);
				} else {
					hideUserHint();
					if (parameterMap == null || !parameterMap.containsKey("isLoadMore")) {
						lvHandler.sendEmptyMessage(0);
					} else {
						if (parameterMap.containsKey("publicItemsCount")) {
							int i = (Integer) parameterMap.get("publicItemsCount");
							if (i == 0)
								lvHandler.sendEmptyMessage(3);
							else if (i > 0)
								loadViewCount += i;
						}
						lvHandler.sendEmptyMessage(1);
					}
				}
			}

			@Override
			public final void onFinish() {

			}

			@Override
			public final void onConnectionFailure() {
				lvHandler.sendEmptyMessage(5);

				lvHandler.sendEmptyMessage(4);
				showNoConnError();
			}

		});

		new RefreshData(false).execute();

		updateUI();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag=true;

		switch (item.getItemId()) {
		case R.id.public_post_refresh:
			new RefreshData(false).execute();

			break;


		case R.id.public_action_profile:
			Intent i = new Intent(this, ContactsActivity.class);
			startActivity(i);
			break;
		case R.id.public_action_create:
			String groupName = SharedPrefrencesUtils.getStringSharedPreferences(
					mContext, "group");
			long groupId = SharedPrefrencesUtils.getLongSharedPreferences(mContext,
					"group_id");

			UtilsActivity.openPublicGroupActivity(mContext, groupId + "", groupName, 1);
			break;

		case R.id.public_action_settings:
			UtilsActivity.openSettings(mContext);
			break;

		default:
			flag=super.onOptionsItemSelected(item);
		}

		return flag;
	}

	@SuppressWarnings("deprecation")
	private void showUserHint() {
		rlNoUpdates.setVisibility(View.VISIBLE);

		float width = getWindowManager().getDefaultDisplay().getWidth() / getResources()
				.getDisplayMetrics().density;

		int marginLeft = (int) (width * 0.7 - 75);
		marginLeft = (int) Utils.dipToPixel(marginLeft, mContext);

		ImageView imageView = (ImageView) findViewById(R.id.up_arrow);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		lp.setMargins(marginLeft, 0, 0, 0);
		imageView.setLayoutParams(lp);

	}

	private void hideUserHint() {
		rlNoUpdates.setVisibility(View.GONE);
		mRefreshableListView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {

		mGroupImageSavedInCache = new BroadcastReceiver() {

			@Override
			public final void onReceive(Context context, Intent intent) {
				UtilsUI.setProfilePic(mContext, mImageViewUserPic);

			}
		};
		this.registerReceiver(mGroupImageSavedInCache, new IntentFilter(
				"GROUP_IMAGE_SAVED_IN_CACHE"));

		mRepostDone = new BroadcastReceiver() {

			@Override
			public final void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						if (mPublicStreamAdapter == null)
							initUI();

					}
				});
				if (mPublicStreamAdapter != null) {
					mPublicStreamAdapter.reset();
				}
				UtilsUI.setCommunity(mContext, tv, true);

				lastupdatedActivity = SharedPrefrencesUtils.getLongSharedPreferences(mContext,
						"activity_visit_timestamp");
				if (SharedPrefrencesUtils.getBooleanSharedPreferences(mContext,
						"public_refresh")) {
					new RefreshData(false).execute();
				} else {
					PublicDataManager mPublicDataManager = new PublicDataManager();
					long oldTopMsgInPublicDb = SharedPrefrencesUtils
							.getLongSharedPreferences(mContext,
									"public_old_top_msg_timestamp");
					int unreadCount = mPublicDataManager.getPublicUnreadMsgCount(mContext,
							oldTopMsgInPublicDb);
					if (unreadCount > 0) {
						if (mPublicStreamAdapter != null) {
							mPublicStreamAdapter.changeCursor(mCursor);
							mPublicStreamAdapter.setDemarcatingPosition(unreadCount);
							Cursor item = mPublicStreamAdapter.getItem(0);
							if (item != null) {
								try {

									long latestMsgTimeStamp = item.getLong(item
											.getColumnIndex("time_stamp"));
									mPublicStreamAdapter
											.setLatestMsgTimeStamp(latestMsgTimeStamp);
									String s = "setting newLatestMsgTimeStamp : "
											+ latestMsgTimeStamp
											+ " msg is :"
											+ item.getString(item
													.getColumnIndex("msg"));
								} catch (Exception e) {
									android.util.Log.e("PublicStream",
											"PublicStream RepostDone ", e);
								} finally {
									if (item != null && !item.isClosed()) {
										item.close();
									}
								}
							}
						}

					}
				}

				UtilsUI.setProfilePic(mContext, mImageViewUserPic);
				if (!PublicDataManager.hasJoinedGroupsWithPosts(mContext)) {
					if ((mCursor != null) && (mCursor.getCount() == 0)) {
						showUserHint();
					} else {
						hideUserHint();
					}

				} else {
					hideUserHint();
				}

				lvHandler.sendEmptyMessage(1);
			}
		};


		mFavoriteClicked = new BroadcastReceiver() {

			@Override
			public final void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						if (mPublicStreamAdapter == null)
							initUI();

					}
				});
				if (mPublicStreamAdapter != null) {
					mPublicStreamAdapter.reset();
				}
				UtilsUI.setCommunity(mContext, tv, true);

				lastupdatedActivity = SharedPrefrencesUtils.getLongSharedPreferences(mContext,
						"activity_visit_timestamp");
				if (SharedPrefrencesUtils.getBooleanSharedPreferences(mContext,
						"public_refresh")) {
					new RefreshData(false).execute();
				} else {
					PublicDataManager mPublicDataManager = new PublicDataManager();
					long oldTopMsgInPublicDb = SharedPrefrencesUtils
							.getLongSharedPreferences(mContext,
									"public_old_top_msg_timestamp");
					int unreadCount = mPublicDataManager.getPublicUnreadMsgCount(mContext,
							oldTopMsgInPublicDb);
					if (unreadCount > 0) {
						if (mPublicStreamAdapter != null) {
							mPublicStreamAdapter.changeCursor(mCursor);
							mPublicStreamAdapter.setDemarcatingPosition(unreadCount);
							Cursor item = mPublicStreamAdapter.getItem(0);
							if (item != null) {
								try {

									long latestMsgTimeStamp = item.getLong(item
											.getColumnIndex("time_stamp"));
									mPublicStreamAdapter
											.setLatestMsgTimeStamp(latestMsgTimeStamp);
									String s = "setting newLatestMsgTimeStamp : "
											+ latestMsgTimeStamp
											+ " msg is :"
											+ item.getString(item
													.getColumnIndex("msg"));
								} catch (Exception e) {
									android.util.Log.e("PublicStream",
											"PublicStream RepostDone ", e);
								} finally {
									if (item != null && !item.isClosed()) {
										item.close();
									}
								}
							}
						}

					}
				}

				UtilsUI.setProfilePic(mContext, mImageViewUserPic);
				if (!PublicDataManager.hasJoinedGroupsWithPosts(mContext)) {
					if ((mCursor != null) && (mCursor.getCount() == 0)) {
						showUserHint();
					} else {
						hideUserHint();
					}

				} else {
					hideUserHint();
				}

				lvHandler.sendEmptyMessage(1);
			}
		};

		this.registerReceiver(mRepostDone, new IntentFilter("repost_done"));
		this.registerReceiver(mFavoriteClicked, new IntentFilter("favorite_clicked"));
		mBroadCastReceiverRegistered = true;

		Intent intent = new Intent("com.zalrebex.replyall.ui.unreadcountchanged");
		intent.setAction("com.zalrebex.replyall.ui.unreadcountchanged");
		intent.putExtra("reset_public", 1);
		mContext.sendBroadcast(intent);

		if (mPublicStreamAdapter == null)
			initUI();
		if (mPublicStreamAdapter != null) {
			mPublicStreamAdapter.reset();
		}
		UtilsUI.setCommunity(mContext, tv, true);

		lastupdatedActivity = SharedPrefrencesUtils.getLongSharedPreferences(mContext,
				"activity_visit_timestamp");
		if (SharedPrefrencesUtils.getBooleanSharedPreferences(mContext, "public_refresh")) {
			new RefreshData(false).execute();
		} else {
			PublicDataManager mPublicDataManager = new PublicDataManager();
			long oldTopMsgInPublicDb = SharedPrefrencesUtils.getLongSharedPreferences(
					mContext, "public_old_top_msg_timestamp");
			int unreadCount = mPublicDataManager.getPublicUnreadMsgCount(mContext,
					oldTopMsgInPublicDb);
			if (unreadCount > 0) {
				if (mPublicStreamAdapter != null) {
					mPublicStreamAdapter.changeCursor(mCursor);
					mPublicStreamAdapter.setDemarcatingPosition(unreadCount);
					Cursor item = mPublicStreamAdapter.getItem(0);
					if (item != null) {
						long latestMsgTimeStamp = item.getLong(item
								.getColumnIndex("time_stamp"));
						mPublicStreamAdapter.setLatestMsgTimeStamp(latestMsgTimeStamp);
						String s = "setting newLatestMsgTimeStamp : "
								+ latestMsgTimeStamp
								+ " msg is :"
								+ item.getString(item
										.getColumnIndex("msg"));

					}
				}
			}
		}

		UtilsUI.setProfilePic(mContext, mImageViewUserPic);
		/**** handling for 0 messages ***/
		if (!PublicDataManager.hasJoinedGroupsWithPosts(mContext)) {
			if ((mCursor != null) && (mCursor.getCount() == 0)) {

				showUserHint();

			} else {
				hideUserHint();
			}

		} else {
			hideUserHint();
		}
		lvHandler.sendEmptyMessage(1);


		super.onResume();
	}

	/**
	 * Initializes the UI with the configured adapter
	 */
	final void initUI() {
		mPublicStreamAdapter = new PublicStreamAdapter(mContext, mCursor,
				mGenericHandler);
		mPublicStreamAdapter.setOnRowClickListener(this);
		Cursor item = mPublicStreamAdapter.getItem(0);
		if (item != null) {
			newLatestMsgTimeStamp = item.getLong(item
					.getColumnIndex("time_stamp"));
			mPublicStreamAdapter.setLatestMsgTimeStamp(newLatestMsgTimeStamp);
			SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
					"public_visit_timestamp", newLatestMsgTimeStamp + "");
		}
		mPublicStreamAdapter.setOnItemLongClickListener(new ActivityStreamAdapter.OnPublicItemLongClickListener() {
			@Override
			public final boolean onItemLongClickEvent(View parentView, long postId) {
				return onItemLongClickTrigger(parentView, postId);
			}
		});
		mRefreshableListView.setAdapter(mPublicStreamAdapter);
		mPublicStreamAdapter.changeCursor(mCursor);

		mPublicStreamAdapter.setOnLoadMoreListener(new PublicStreamAdapter.OnLoadMoreListener() {
			@Override
			public final void onLoadMore(int offset, long lt) {
				RefreshData refreshData = new RefreshData(true);
				refreshData.setOffsetMsgId(offset);
				refreshData.setTimestamp(lt);
				lastTimestamp = lt;
				refreshData.execute();
			}
		});
	}

	private void updateUI() {
		if (mCursor != null) {

			if (mPublicStreamAdapter == null)
				initUI();

			if (mPublicStreamAdapter != null) {
				mCursor.requery();

				if (!mCursor.isClosed()) {
					if (mCursor.getCount() == 0) {
						mPublicStreamAdapter.disableLoadMore();
					}
				}
				mPublicStreamAdapter.changeCursor(mCursor);
				Cursor item = mPublicStreamAdapter.getItem(0);
				if (item != null && !item.isClosed()) {
					long latestMsgTimeStamp = item.getLong(item
							.getColumnIndex("time_stamp"));
					mPublicStreamAdapter.setLatestMsgTimeStamp(latestMsgTimeStamp);

				}
			}
		}

	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.public_utility_menu || viewId == R.id.tv
				|| viewId == R.id.user_pic) {
			Activity context = mContext;
			Intent createPostIntent = new Intent(context,
					PublicPostFormActivity.class);
			createPostIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(createPostIntent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		Cursor cur = (Cursor) av.getItemAtPosition(position);
		if (cur != null && !cur.isClosed()) {
			onRowClick(cur.getLong(grpIdCol), cur.getString(grpNameCol),
					cur.getLong(postIdCol), cur.getString(imageIdCol));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adp, View parentView,
			int position, long row) {
		Cursor cursor = (Cursor) adp.getItemAtPosition(position);
		return cursor != null ? onItemLongClickTrigger(parentView, cursor.getLong(postIdCol))
				: false;
	}

	@Override
	public final void onRowClick(long groupId, String groupName, long postId, String thumbUrl) {

		if (!mPublicStreamAdapter.isOpeningMenu())
			UtilsActivity.openReplies(mContext, groupId, groupName, postId, thumbUrl);

	}

	private boolean onItemLongClickTrigger(View parentView, long rowId) {
		long prevPostId = mPublicStreamAdapter.getOptionsActiveForPostId();
		View vOptionsMenu = parentView.findViewById(R.id.ll_options_menu);
		if (prevPostId != rowId) {
			parentView.setBackgroundResource(R.drawable.backgroud_active);
			mPublicStreamAdapter.setOptionsActiveForPostId(rowId);
			mPublicStreamAdapter.toggleOptionsVisibility(vOptionsMenu, true);
			Animations.hideVisibleOptionsMenu(mRefreshableListView
					.getRefreshableView(), mPublicStreamAdapter, prevPostId);
		} else {
			parentView.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
			mPublicStreamAdapter.resetOptionsActiveForPostId();
			mPublicStreamAdapter.toggleOptionsVisibility(vOptionsMenu, false);
		}
		ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.LONG_TAP, CURRENT_SCREEN);
		return true;
	}

	private RefreshableListView mRefreshableListView;

	@Override
	public final void setupView() {
		rlNoUpdates = (RelativeLayout) findViewById(R.id.no_updates_container);

	}

	@Override
	public void onBackPressed() {
		if (mPublicStreamAdapter != null) {
			long prevPostId = mPublicStreamAdapter.getOptionsActiveForPostId();
			if (prevPostId > 0) {
				mPublicStreamAdapter.resetOptionsActiveForPostId();
				Animations.hideVisibleOptionsMenu(mRefreshableListView
						.getRefreshableView(), mPublicStreamAdapter, prevPostId);
				return;
			} else {
				finish();
				super.onBackPressed();
			}
		} else {
			finish();
			super.onBackPressed();
		}
	}

	@Override
	public final String getCurrentScreen() {
		return GA_TAG;
	}

	public final class RefreshData extends Thread {
		boolean isLoadMore = false;
		int offset = -1;
		long lt = -1;

		public RefreshData(boolean isLoadmore) {
			this.isLoadMore = isLoadmore;
		}

		public final void execute() {
			this.setPriority(Thread.MIN_PRIORITY);
			this.start();
		}

		@Override
		public final void run() {
			if (mJoinedGroupsStreamAPI != null) {
				if (!isLoadMore) {
					mJoinedGroupsStreamAPI.setOffsetMsgId(-1);
					mJoinedGroupsStreamAPI.setTimestamp(-1);
					ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.PULL_TO_REFRESH,
							CURRENT_SCREEN);
				} else {
					ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.LOAD_MORE,
							CURRENT_SCREEN);
				}

				if (isLoadMore) {
					if (offset >= 0) {
						mJoinedGroupsStreamAPI.setOffsetMsgId(offset);
					}
				}

				if (isLoadMore) {
					if (lt > -1) {
						mJoinedGroupsStreamAPI.setTimestamp(lt);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						if (mPublicStreamAdapter == null)
							initUI();

					}
				});
				if (mPublicStreamAdapter != null) {
					if (SharedPrefrencesUtils.getBooleanSharedPreferences(mContext,
							"public_refresh")) {
						mJoinedGroupsStreamAPI.getJoinedGroupsStream(0,
								Integer.toString(DISPLAY_VIEW_LIMIT));
						SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
								"public_refresh", false);
					} else {
						mJoinedGroupsStreamAPI.getJoinedGroupsStream(mPublicStreamAdapter
								.getFirstTimestamp(), Integer.toString(DISPLAY_VIEW_LIMIT));
					}
				}

			}
		}

		public final void setOffsetMsgId(int offset) {
			this.offset = offset;

		}

		public final void setTimestamp(long lt2) {
			this.lt = lt2;

		}

	}

}
