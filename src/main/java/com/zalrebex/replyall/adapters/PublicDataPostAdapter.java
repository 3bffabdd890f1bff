/*
 * A ListView adapter that shows a growing list of public posts and, while keepOnAppending is true,
 * one extra trailing row that asks the listener for more posts each time it is bound. getView
 * fills each post row from its model and wires the reply, share, repost and favorite actions,
 * which all work on a PublicDataItem snapshot built during that bind. Reposts and favorite toggles
 * run their network calls on AsyncTasks. The API observers set up in the constructor report
 * results as messages to `handler` and `favoriteHandler`, which update toasts, the star icon and
 * the model. Fields such as mSelectedPostId, mSelectedPostIdPosition, mSelectedPostIsFavorite,
 * favoriteView and repostView hold the state of the most recent action and are shared by these
 * callbacks.
 */
package com.zalrebex.replyall.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.FavoriteAPI;
import com.zalrebex.gupshup.api.GupShupPostAPI;
import com.zalrebex.gupshup.api.ReportAbuseAPI;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.db.PublicDataManager;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;
import com.zalrebex.replyall.obj.dataitem.PublicPostItemDataModel;
import com.zalrebex.replyall.utils.Animations;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PublicDataPostAdapter extends BaseAdapter {

    /**
     * Message codes for favoriteHandler that show or hide the spinner on the row whose favorite is
     * being changed.
     */
    private final int EVENT_START_FAVORITE_PROGRESS = 11;

    private final int EVENT_END_FAVORITE_PROGRESS = 12;
	/**
	 * While true, getCount reports one extra position for the load-more row; disableLoadMore is
	 * what turns it off.
	 */
	public AtomicBoolean keepOnAppending = new AtomicBoolean(true);

    /**
     * The load-more row, inflated the first time it is needed and reused after that.
     * setNotConnectedState and setLoadMoreState dereference it, so they only work once getView has
     * created it.
     */
    public View pendingView = null;

	/**
	 * Group name read from the "group" shared preference, added to the repost confirmation message
	 * and to the repost success toast.
	 */
	private String mGupshupGroupName = "";

	private GupShupPostAPI mGupShupPostApi = null;
	private FavoriteAPI mFavoriteAPI = null;
	private ReportAbuseAPI mReportAbuseAPI = null;
	private OnLoadMoreListener mOnLoadMoreListener;

	/**
	 * Handler supplied by the caller; it is passed to the report-abuse and post APIs and receives
	 * empty message 0 when a connection fails.
	 */
	Handler mHandler = null;

	private CustomDialogs mRepostConfirmationDialog = null;

	/**
	 * The item the confirmation dialog's click listener reposts; each repost click overwrites it.
	 */
	private PublicDataItem mRepostItem = null;

    private CustomDialogs mReportAbuseConfirmationDialog = null;

	private LayoutInflater inflater = null;

	/**
	 * This field and the five below are suffixes appended after a count, in singular or plural
	 * form, e.g. "1" + strReply or "3" + strReplies.
	 */
	String strReply = null;

	String strReplies = null;

	String strRepost = null;

	String strFavorite = null;

	String strReposts = null;

	String strFavorites = null;

	private String mDataType = "";

	/**
	 * Post id whose row gets the selected background; -1 means none. Clicks, repost, favorite
	 * responses and reset() all change it.
	 */
	long mSelectedPostId = -1;
	/**
	 * Model-list index of the post whose favorite state just changed; handler case 3 indexes
	 * publicItemDataModelList with it.
	 */
	private int mSelectedPostIdPosition = -1;

    /**
     * Post id whose row shows its options menu; 0 means no row does.
     */
    private long optionsActiveForPostId = 0;

    /**
     * Taken from the last model row when it is bound; mLastTimestamp is what the load-more request
     * sends, and both stay -1 until that row is bound.
     */
    private int mLastPostId = -1;

    private long mLastTimestamp = -1;

	long prevLatestMsgTimeStamp = 0;

	/**
	 * 1 or 0. Before a favorite request it holds the post's current state; after a successful
	 * response it holds the new state reported by the server.
	 */
	int mSelectedPostIsFavorite = 0;

	OnPublicDataItemLongClickListener mOnPublicDataItemLongClickListener;
	Context mContext = null;

	/**
	 * Maps post id to list position for each favorite request sent; the success callback looks up
	 * the position by the returned post id and then removes the entry.
	 */
	private Map<Long, Integer> mFavoritesIds = new HashMap<Long, Integer>();

	/**
	 * Options menu collapsed after a successful abuse report, when this is set.
	 */
	private View reportAbuseView = null;

	/**
	 * Options menu of the row last chosen for repost, collapsed when the repost task finishes.
	 */
	private View repostView = null;

	/**
	 * Star icon and spinner of the last favorite click; favoriteHandler toggles them and clears
	 * the spinner reference when the request ends.
	 */
	private ImageView favoriteView = null;

	private ProgressBar mFavoriteProgressView = null;

	private String msgNotConnected;

	private String msgLoadMore;

	String errorNoConn;

	String titleErrorNoConn;

    private ImageLoader imageLoader;

    private ArrayList<PublicPostItemDataModel> publicItemDataModelList;
    /**
     * True only while an options menu is playing its opening animation.
     */
    boolean isOpeningMenu = false;

	/**
	 * Receives the timestamp of the last bound post and getCount() - 1, which equals the number of
	 * loaded posts while the footer shows, e.g. 20 posts give 20.
	 */
	public interface OnLoadMoreListener {
		void onLoadMore(long timestamp, int lastPostId);
	}

	public interface OnPublicDataItemLongClickListener {
		boolean onItemLongClickEvent(View v, long id);
	}

	/**
	 * Field initializers run before this body, so `handler` and `favoriteHandler` already exist
	 * when the observers below capture them. Both are built with the no-argument Handler
	 * constructor, which binds them to the Looper of the creating thread, so the adapter must be
	 * created on a thread that has one.
	 */
	public PublicDataPostAdapter(Context mCtx, String dataType, Handler handler) {
		this.mContext = mCtx;
		this.mDataType = dataType;
		this.mHandler = handler;
		inflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		msgNotConnected = mContext.getString(R.string.message_network_not_available);
		msgLoadMore = mContext.getString(R.string.load_more);
		errorNoConn = mContext.getString(R.string.error_no_connection);
		titleErrorNoConn = mContext.getString(R.string.title_error_no_connection);
		strReply = mContext.getString(R.string.replies_count_str);
		strReplies = mContext.getString(R.string.replies_count_str_plural);
		strRepost = mContext.getString(R.string.reposts_count_str);
		strReposts = mContext.getString(R.string.reposts_count_str_plural);
		strFavorite = mContext.getString(R.string.favorite_replies_count_str);
		strFavorites = mContext.getString(R.string.favorites_count_str_plural);
        imageLoader=new ImageLoader(mContext);
        mGupshupGroupName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group");
        publicItemDataModelList = new ArrayList<PublicPostItemDataModel>();
		mReportAbuseAPI = new ReportAbuseAPI(mContext, mHandler);
		mGupShupPostApi = new GupShupPostAPI(mContext, mHandler);
		mFavoriteAPI = new FavoriteAPI(mContext);

        // Report-abuse results use the upper-case keys "SUCCESS" and "ERROR". On success the open
        // options menu is collapsed and the active post id is cleared, so the next bind hides the
        // menu as well.
        mReportAbuseAPI.addObservers(new APIResponseListener() {

            @Override
            public void onStart(Map<String, Object> items) {

            }

            @Override
            public void onSuccess(Map<String, Object> items) {
                if (items.containsKey("SUCCESS")) {
                    ReplyAll.getTracker().trackEvent(mContext,
                            GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "success");
                    Utils.showToastLong(mContext,
                            mContext.getString(R.string.report_abuse_success_message), true);

                    if (reportAbuseView != null) {
                        resetOptionsActiveForPostId();
                        toggleOptionsVisibility(reportAbuseView, false);
                    }
                } else if (items.containsKey("ERROR")) {
                    ReplyAll.getTracker().trackEvent(mContext,
                            GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "error");
                    Utils.showToastLong(mContext, "Error: " + (String) items.get("ERROR"), false);

                }

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(Map<String, Object> errors) {
                ReplyAll.getTracker().trackEvent(mContext,
                        GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "error");
            }

            @Override
            public void onConnectionFailure() {

            }
        });

		// Repost results use the lower-case keys "success" and "error". Success broadcasts
		// "repost_done", flags public data for refresh in shared preferences and sends message 0
		// to `handler` for the toast. An error sends message 1 with the server's text.
		mGupShupPostApi.addObservers(new APIResponseListener() {

			@Override
			public void onStart(Map<String, Object> items) {

			}

			@Override
			public void onSuccess(Map<String, Object> items) {
				if (items.containsKey("success")) {
					ReplyAll.getTracker().trackEvent(mContext,
							GATracker.GAEvents.REPOST_RESULT, "success");
					Intent intent = new Intent();
					intent.setAction("repost_done");
					mContext.sendBroadcast(intent);
					// mark public data for refresh
					SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
							"public_refresh", true);
					PublicDataPostAdapter.this.handler.sendEmptyMessage(0);
				} else if (items.containsKey("error")) {
					ReplyAll.getTracker().trackEvent(mContext,
							GATracker.GAEvents.REPOST_RESULT, "error");
					Message message = new Message();
					Bundle data = new Bundle();
					data.putCharSequence("message", (String) items.get("error"));
					message.what = 1;
					message.setData(data);
					PublicDataPostAdapter.this.handler.sendMessage(message);
				}
			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onError(Map<String, Object> errors) {

				// A dialog appears only when the error map contains "error"; a null or differently
				// keyed map is ignored.
				if (errors != null) {
					if (errors.containsKey("error")) {
						ReplyAll.getTracker().trackEvent(mContext,
							GATracker.GAEvents.REPOST_RESULT, "error");
						Utils.showDialog(mContext, mContext
								.getString(R.string.repost_oerror_message),
								mContext.getString(R.string.information_message));
					}
				}
			}

			@Override
			public void onConnectionFailure() {
				// Connection failures go to the caller's handler rather than this adapter's own.
				mHandler.sendEmptyMessage(0);
			}
		});

		// Favorite results drive the row spinner through favoriteHandler. Start shows it, and
		// every outcome (success, finish, error, connection failure) sends the end event, so the
		// spinner is hidden on any path.
		mFavoriteAPI.addObservers(new APIResponseListener() {

			@Override
			public void onStart(Map<String, Object> items) {
				favoriteHandler.sendEmptyMessage(EVENT_START_FAVORITE_PROGRESS);
			}

			@Override
			public void onSuccess(Map<String, Object> items) {
				if (items != null) {
					if (items.containsKey("success")) {

						// The response may replace the selected id and favorite state; without
						// "post_id" or "status" the values set in onFavoriteClick stay in place.
						if (items.containsKey("post_id")) {
							mSelectedPostId = (Long) items.get("post_id");
						}
						if (items.containsKey("status")) {
							if ((Boolean) items.get("status") == true) {
								mSelectedPostIsFavorite = 1;
							} else {
								mSelectedPostIsFavorite = 0;
							}
						}
						// Assumes the returned post id was recorded by onFavoriteClick; the
						// position found here is what handler case 3 updates.
						mSelectedPostIdPosition = mFavoritesIds
								.get(mSelectedPostId);
						mFavoritesIds.remove(mSelectedPostId);

						// modify on db
						PublicDataManager.updateFavoriteStateInDb(mContext, "" + mSelectedPostId, mSelectedPostIsFavorite);
						// Updates the icon and model right away. The end event sent next makes
						// favoriteHandler send message 3 again, which re-applies the same state.
						PublicDataPostAdapter.this.handler.sendEmptyMessage(3);

					} else if (items.containsKey("error")) {
						Message message = new Message();
						Bundle data = new Bundle();
						data.putCharSequence("message", (String) items.get("error"));
						message.what = 2;
						message.setData(data);
						PublicDataPostAdapter.this.handler.sendMessage(message);
					}
                    favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
				}
			}

			@Override
			public void onFinish() {
                favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
			}

			@Override
			public void onError(Map<String, Object> errors) {
                favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
			}

			@Override
			public void onConnectionFailure() {
                favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
				mHandler.sendEmptyMessage(0);
			}
		});


	}

    /**
     * Appends the given models; a null or empty list adds nothing. If the list is still empty
     * afterwards a toast is shown, and the view is always told to rebind.
     */
    public final void updateModelData(List<PublicPostItemDataModel> postItemModels) {
        if (postItemModels != null && postItemModels.size() > 0) {
            for (PublicPostItemDataModel item : postItemModels) {
                publicItemDataModelList.add(item);
            }
        }
        if (publicItemDataModelList.size() == 0) {
            Utils.showToastLong(mContext, "No groups found", false);
        }
        notifyDataSetChanged();
    }

	/**
	 * Without a registered listener nothing is loaded and only a toast is shown.
	 */
	private void onLoadMore(long timestamp, int postId) {
		if (mOnLoadMoreListener != null) {
			mOnLoadMoreListener.onLoadMore(timestamp, postId);
		} else {
            Utils.showToastLong(mContext, "Something Went wrong here" , false);
        }
	}

	/**
	 * Example: 20 posts with appending on gives 21 positions, the last being the load-more row;
	 * once appending is off it gives 20.
	 */
	@Override
	public int getCount() {
        if (publicItemDataModelList == null) {
            return 0;
        } else if (keepOnAppending.get() == true) {
            return publicItemDataModelList.size() + 1;
        } else {
            return publicItemDataModelList.size();
        }
	}

	/**
	 * Returns null for any position at or past the list size, such as the load-more position, and
	 * for an empty list.
	 */
	private PublicPostItemDataModel getPostItem(int position) {
		if (publicItemDataModelList != null
				&& !publicItemDataModelList.isEmpty()
				&& publicItemDataModelList.size() > position) {
			return publicItemDataModelList
					.get(position);
		}
		return null;
	}

	@Override
	public final Object getItem(int i) {
		return getPostItem(i);
	}

	/**
	 * The position doubles as the id, so ids are not stable across changes to the list.
	 */
	@Override
	public final long getItemId(int i) {
		return i;
	}

	/**
	 * One view type more than the base adapter's, to cover the load-more row.
	 */
	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
        // The load-more position returns -1, the AdapterView "ignore" type, so ListView does not
        // recycle that row into post positions; the row is reused through pendingView instead.
        if (position == publicItemDataModelList.size()) {
            return -1;
        }
        return super.getItemViewType(position);
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {
        View row = null;
        // A row is inflated or reused before the branch; on the load-more position it is discarded
        // in favour of pendingView.
        if (view == null) {
            row = inflater.inflate(R.layout.public_list_item, null);
        } else {
            row = view;
        }

        // The footer is produced only while appending is enabled; otherwise the position equal to
        // the list size is not part of getCount.
        if( (position == publicItemDataModelList.size()) && keepOnAppending.get() == true)
        {
            if (pendingView == null) {
                this.pendingView = inflater.inflate(R.layout.load_more, viewgroup, false);
                ProgressBar pb = (ProgressBar) this.pendingView.findViewById(R.id.progress);
                TextView tv = (TextView) this.pendingView.findViewById(R.id.text);
                // The spinner and text are stored as tags under their own ids so the state methods
                // can reach them without searching the views.
                this.pendingView.setTag(R.id.progress, pb);
                this.pendingView.setTag(R.id.text, tv);
            }
            int tmpLastMsgId = mLastPostId;

            // Every bind of the footer, including rebinds while scrolling, sends a new load-more
            // request, so the listener sees repeats.
            onLoadMore(mLastTimestamp, getCount() - 1);
            // Connected shows the spinner; offline shows a message and makes the footer tappable
            // to retry.
            if (Connectivity.isConnected(mContext)) {
                setLoadMoreState();
            } else {
                setNotConnectedState();
            }
            row = this.pendingView;
            return row;
        }
        else
        {       PublicPostItemDataModel postDataModel=null;
            try{
                 // getPostItem already bounds-checks, so an out-of-range position yields null and
                 // the row comes back unbound.
                 postDataModel = getPostItem(position);
            }catch (IndexOutOfBoundsException e)
            {
                Log.e("PublicDataAdapter","PublicDataadapter: IndexOutOfBoundsException",e);

            }
            if (postDataModel != null) {

                if (row == null) {
                    return row;
                }

                PublicPostItemDataModel publicDataModel = postDataModel;
                final View postRow = row;
                final long postId = Long.valueOf(publicDataModel.getPostId());
                final long groupId = Long.valueOf(publicDataModel.getGroupId());
                final String groupName = publicDataModel.getGroupName();
                final String groupImg = publicDataModel.getGroupImg();
                final boolean userFavorite = publicDataModel.isUserFavorite();

                final View optionsMenuView = row.findViewById(R.id.post_options);
                final TextView repliesPostView = (TextView) row.findViewById(R.id.post_total_replies);
                final TextView repostsView = (TextView) row.findViewById(R.id.post_total_reposts);
                final TextView favoritesView = (TextView) row.findViewById(R.id.post_total_favorites);
                final TextView amperTextView1 = (TextView) row.findViewById(R.id.ampersand1);
                final TextView amperTextView2 = (TextView) row.findViewById(R.id.ampersand2);
                LinearLayout replyView = (LinearLayout) row.findViewById(R.id.post_option_item_reply);
                LinearLayout shareExternalView = (LinearLayout) row.findViewById(R.id.post_option_item_share_external);
                LinearLayout repostOptionView = (LinearLayout) row.findViewById(R.id.post_option_item_repost);
                LinearLayout sharePrivateView = (LinearLayout) row.findViewById(R.id.post_option_item_share_private);
                LinearLayout original_from_layout = (LinearLayout) row.findViewById(R.id.original_from_layout);
                final ImageView postFavorite = (ImageView) row.findViewById(R.id.post_favorite_iv);
                final ProgressBar postFavoriteProgress = (ProgressBar) row.findViewById(R.id.pb_mark_favorite);
                postFavoriteProgress.setVisibility(View.INVISIBLE);
                TextView post_message = (TextView) row.findViewById(R.id.post_message);
                ImageView group_icon = (ImageView) row.findViewById(R.id.user_image);
                TextView group_name = (TextView) row.findViewById(R.id.user_name);
                TextView collective_name = (TextView) row.findViewById(R.id.post_timestamp);
                TextView originFrom = (TextView) row.findViewById(R.id.original_from);

                row.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        if (mOnPublicDataItemLongClickListener != null) {
                            return mOnPublicDataItemLongClickListener.onItemLongClickEvent(postRow, postId);
                        }
                        return false;
                    }
                });

                post_message.setText(publicDataModel.getPostMessage());

                if(mSelectedPostId == postId) {
                    row.setBackgroundResource(R.color.gradation_middle);
                } else {
                    row.setBackgroundDrawable(null);
                }
                // Only the row whose post id matches the active id shows its options menu; every
                // other row hides it, because recycled rows may still be showing one.
                if (optionsActiveForPostId == postId) {
                    optionsMenuView.setVisibility(View.VISIBLE);
                    row.setBackgroundResource(R.color.gradation_start);
                } else {
                    optionsMenuView.setVisibility(View.GONE);
                    row.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                }

                // The message text has its own click listeners and so handles its own touches; it
                // forwards long presses to the same listener as the row.
                post_message.setOnLongClickListener(new View.OnLongClickListener()
                {
                    public boolean onLongClick(View view)
                    {
                        if(mOnPublicDataItemLongClickListener != null) {
                            return mOnPublicDataItemLongClickListener.onItemLongClickEvent(postRow, postId);
                        }
                        return false;
                    }
                });

                group_name.setText(groupName);
                long timestamp = publicDataModel.getPostTimestamp();
                collective_name.setText(Utils.formatTimeForStream(timestamp));
                imageLoader.DisplayImage(
                        publicDataModel.getGroupImg(),
                        group_icon);
                String replyCount = publicDataModel.getPostReplyCount();
                String favoriteCount = publicDataModel.getPostFavoriteCount();
                String repostCount = publicDataModel.getPostRepostCount();

                // Counts arrive as strings. Each label is shown only when its count is above 0,
                // with singular text for exactly 1. ampersand1 joins replies and favorites when
                // both are shown. ampersand2 precedes reposts when either of the others is shown.
                // Example: replies 2, favorites 0, reposts 1 gives "2 replies" and the reposts
                // label joined by ampersand2, with ampersand1 hidden. A non-numeric count is
                // caught and logged.
                try {
                    if (Integer.parseInt(replyCount) > 0) {
                        if (Integer.parseInt(replyCount) == 1) {
                            repliesPostView.setText(replyCount + strReply);
                        } else {
                            repliesPostView.setText(replyCount + strReplies);
                        }
                        repliesPostView.setVisibility(View.VISIBLE);
                    } else {
                        repliesPostView.setVisibility(View.GONE);
                    }
                    if (Integer.parseInt(favoriteCount) > 0) {
                        if (Integer.parseInt(favoriteCount) == 1) {
                            favoritesView.setText(favoriteCount + strFavorite);
                        } else {
                            favoritesView.setText(favoriteCount + strFavorites);
                        }
                        favoritesView.setVisibility(View.VISIBLE);
                        if (Integer.parseInt(replyCount) > 0) {
                            amperTextView1.setVisibility(View.VISIBLE);
                        } else {
                            amperTextView1.setVisibility(View.GONE);
                        }

                    } else {
                        favoritesView.setVisibility(View.GONE);
                        amperTextView1.setVisibility(View.GONE);
                    }
                    if (Integer.parseInt(repostCount) > 0) {
                        if (Integer.parseInt(repostCount) == 1) {
                            repostsView.setText(repostCount + strRepost);
                        } else {
                            repostsView.setText(repostCount + strReposts);
                        }
                        repostsView.setVisibility(View.VISIBLE);

                        if ((Integer.parseInt(replyCount) > 0) || (Integer.parseInt(favoriteCount) > 0)) {
                            amperTextView2.setVisibility(View.VISIBLE);
                        } else {
                            amperTextView2.setVisibility(View.GONE);
                        }
                    } else {
                        repostsView.setVisibility(View.GONE);
                        amperTextView2.setVisibility(View.GONE);

                    }
                } catch (Exception e) {
                    Log.e("PublicDataAdapter", "PublicDataAdapter Error in setting counts ",
                            e);
                }

                if (userFavorite) {
                    postFavorite.setImageResource(R.drawable.favorite);
                } else {
                    postFavorite.setImageResource(R.drawable.unfavourite);
                }
                // The "from @name" link shows for a post with an originator whose group id is
                // non-zero. A tap opens the group screen when that id is in Cache and the explore
                // screen otherwise.
                if (publicDataModel.hasPostOriginator()) {
                    final long originatorId = publicDataModel.getPostOriginator().getGroupId();
                    if (originatorId != 0) {
                        original_from_layout.setVisibility(View.VISIBLE);
                        originFrom.setVisibility(View.VISIBLE);
                        final String originatorName = publicDataModel.getPostOriginator().getName();
                        final int isGroupMember = publicDataModel.getPostOriginator().isMember();
                        originFrom.setText(" @" + originatorName);
                        originFrom.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (Cache.contains("" + originatorId)) {
                                    UtilsActivity.openPublicGroupActivity(mContext, "" + originatorId, originatorName,
                                            isGroupMember);
                                } else {
                                    UtilsActivity.openExploreGroupfromOriginator(mContext, "" + originatorId, originatorName, true);
                                }
                            }
                        });

                    }
                } else {
                    original_from_layout.setVisibility(View.GONE);
                    originFrom.setVisibility(View.GONE);
                }

                // Snapshot of the bound post that the click handlers below pass on; the message is
                // read back from the text view just filled.
                final PublicDataItem item = new PublicDataItem();
                item.setGrpId(groupId);
                item.setGroup(groupName);
                item.setImage(groupImg);
                item.setPostId(postId);
                item.setMessage("" + post_message.getText());
                item.setTimestamp(timestamp);
                item.setReplyCount(Integer.parseInt(replyCount));
                item.setFavoriteCount(Integer.parseInt(favoriteCount));
                item.setRepostCount(Integer.parseInt(repostCount));
                if (userFavorite) {
                    item.setUserFavoriteStatus(1);
                } else {
                    item.setUserFavoriteStatus(0);
                }

                // Click listeners
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A tap on the row requires connectivity and shows an error dialog
                        // otherwise; a tap on the message text opens replies without that check.
                        if (!Connectivity.isConnected(mContext)) {
                            Utils.showDialog(mContext, errorNoConn,
                                    titleErrorNoConn);
                        } else {
                            mSelectedPostId = postId;
                            postRow.setBackgroundResource(R.color.gradation_middle);
                            UtilsActivity.openReplies(mContext, item);
                        }

                    }
                });

                post_message.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mSelectedPostId = postId;
                        postRow.setBackgroundResource(R.color.gradation_middle);
                        UtilsActivity.openReplies(mContext, item);
                    }
                });

                if (userFavorite) {
                    item.setUserFavoriteStatus(1);
                } else {
                    item.setUserFavoriteStatus(0);
                }

                replyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onReplyClick(item);
                    }
                });
                shareExternalView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onShareExternalClick(item);
                    }
                });
                repostOptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRepostClick(item, optionsMenuView);
                    }
                });
                sharePrivateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSharePrivateClick(item);
                    }
                });
                postFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The star is hidden at once and the row's spinner is handed over so the
                        // favorite callbacks can show progress in its place.
                        postFavorite.setVisibility(View.INVISIBLE);
                        onFavoriteClick(item, postFavorite, position, postFavoriteProgress);
                    }
                });

                // The footer's request uses these values, so they come from whichever last row was
                // bound most recently.
                if ((position == publicItemDataModelList.size() - 1)
                        && keepOnAppending.get() == true) {
                    mLastPostId = Integer.valueOf(publicDataModel.getPostId());
                    mLastTimestamp = publicDataModel.getPostTimestamp();
                }

            }

        }
		return row;
	}

    /**
     * Does nothing until the footer has been created; once it has, getCount drops the extra
     * position and the list rebinds.
     */
    public final void disableLoadMore() {
        if (this.pendingView != null) {
            this.pendingView.setVisibility(View.GONE);
            this.keepOnAppending.set(false);
            notifyDataSetChanged();
        }
    }

    /**
     * Requires pendingView. Hides the spinner, shows the offline message and puts the same retry
     * listener on the row, the spinner and the text. A retry returns to the loading state and
     * repeats the request with the stored timestamp.
     */
    public final void setNotConnectedState() {
        ProgressBar pb = (ProgressBar) this.pendingView
                .getTag(R.id.progress);
        pb.setVisibility(View.GONE);
        TextView tv = (TextView) this.pendingView.getTag(R.id.text);
        tv.setText(msgNotConnected);
        View.OnClickListener retryLoadMore = new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                setLoadMoreState();
                onLoadMore(mLastTimestamp, getCount() - 1);
            }
        };
        this.pendingView.setEnabled(true);
        this.pendingView.setClickable(true);
        this.pendingView.setFocusable(true);
        this.pendingView.setOnClickListener(retryLoadMore);
        pb.setOnClickListener(retryLoadMore);
        tv.setOnClickListener(retryLoadMore);
    }

    /**
     * Disables clicks on the footer so a retry cannot fire while a load is running.
     */
    public final void setLoadMoreState() {
        ProgressBar pb = (ProgressBar) this.pendingView
                .getTag(R.id.progress);
        pb.setVisibility(View.VISIBLE);
        TextView tv = (TextView) this.pendingView.getTag(R.id.text);
        tv.setText(msgLoadMore);
        this.pendingView.setEnabled(false);
        this.pendingView.setClickable(false);
        this.pendingView.setFocusable(false);
    }

	protected final void onReplyClick(final PublicDataItem publicDataItem) {
		UtilsActivity.openPostReply(mContext, publicDataItem);
	}

	protected final void onShareExternalClick(final PublicDataItem publicDataItem) {
		UtilsActivity.displayAppChooser(mContext, publicDataItem.getMessage(), publicDataItem.getPostId());
	}

	/**
	 * Records the options menu, item and selected id for the callbacks. If the "don't show dialog"
	 * preference is set, the repost starts at once without asking.
	 */
	protected final void onRepostClick(final PublicDataItem publicDataItem, View vOptionsMenu) {
		ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOST,
				"" + publicDataItem.getPostId());
		boolean dontShowDialog = SharedPrefrencesUtils
				.getBooleanSharedPreferences(mContext, "public_repost_dont_show_dialog");
		repostView = vOptionsMenu;
		mRepostItem = publicDataItem;
		mSelectedPostId = Long.parseLong(String.valueOf(publicDataItem
				.getPostId()));
		if (dontShowDialog == false) {
			String title = mContext.getString(R.string.confirm_repost_title);
			String message = mContext.getString(R.string.confirm_repost_msg)
					+ " " + mGupshupGroupName + " ?";
			String checkbocText = mContext.getString(R.string.dont_ask_again);

			// The dialog is built once and reused. Its click listener reposts the item most
			// recently chosen for repost. If the dialog is already
			// showing, a new one is created over it.
			if (mRepostConfirmationDialog != null
					&& !mRepostConfirmationDialog.isShowing()) {
				mRepostConfirmationDialog.show();
			} else {
				mRepostConfirmationDialog = new CustomDialogs(mContext, title,
						message, checkbocText, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								new RepostAsyncTask()
										.execute(
												mRepostItem.getMessage(),
												"" + mRepostItem.getPostId());
								mRepostConfirmationDialog.dismiss();
							}
						}, dontShowDialog);
				mRepostConfirmationDialog.show();
			}
		} else {
			new RepostAsyncTask()
					.execute(
							publicDataItem.getMessage(),
							"" + publicDataItem.getPostId());
		}
	}

	/**
	 * Records which post, position and views the favorite callbacks will update. The current state
	 * is sent with the request, and FavoriteAsyncTask turns it into the opposite value.
	 */
	protected final void onFavoriteClick(PublicDataItem publicDataItem, View postFavorite,
			int position,
			View view) {
		mSelectedPostId = publicDataItem.getPostId();
		mSelectedPostIdPosition = position;

		mSelectedPostIsFavorite = publicDataItem.getUserFavoriteStatus();

		String favorite = "onFavoriteClick : " + mSelectedPostIsFavorite;

		favoriteView = (ImageView) postFavorite;

		mFavoriteProgressView = (ProgressBar) view;

		mFavoriteProgressView.setVisibility(View.VISIBLE);

		mFavoritesIds.put(mSelectedPostId, position);

		new FavoriteAsyncTask().execute(mSelectedPostId,
				Long.valueOf("" + mSelectedPostIsFavorite));
	}

	protected final void onSharePrivateClick(final PublicDataItem publicDataItem) {
		UtilsActivity.openShare(mContext, publicDataItem);
	}

	public final void setOnItemLongClickListener(
			OnPublicDataItemLongClickListener onpublicdatalongclicklistener) {
		mOnPublicDataItemLongClickListener = onpublicdatalongclicklistener;
	}

	public final void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	/**
	 * params[0] is the post id and params[1] the current state. A state above 0 sends "false" and
	 * 0 sends "true", e.g. a favorited post (1) is sent "false".
	 */
	private final class FavoriteAsyncTask extends
			AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... params) {
			String status = params[1] > 0 ? "false" : "true";
			mFavoriteAPI.markFavorite("" + params[0], status);
			return null;
		}

	}

    public final void resetOptionsActiveForPostId() {
        optionsActiveForPostId = 0;
    }

    public final long getOptionsActiveForPostId() {
        return optionsActiveForPostId;
    }

    public final void setOptionsActiveForPostId(long optionsActiveForPostId) {
        this.optionsActiveForPostId = optionsActiveForPostId;
    }

    /**
     * Clears the selected-post highlight and the open options menu, then rebinds every row.
     */
    public final void reset() {
        mSelectedPostId = -1;
        optionsActiveForPostId = 0;
        notifyDataSetChanged();
    }

    /**
     * Only opening animations set and clear isOpeningMenu; closing animations leave it unchanged.
     */
    public final void toggleOptionsVisibility(View vOptionsMenu, final boolean show) {
        Animations.toggleOptionsVisibility(vOptionsMenu, show, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    isOpeningMenu = true;
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (show) {
                    isOpeningMenu = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

	/**
	 * Sends only params[1], the post id. onPostExecute runs on the UI thread, clears the active
	 * post id and collapses the menu recorded in repostView.
	 */
	private final class RepostAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			mGupShupPostApi.repostMessage(params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (repostView != null) {
				try {
                    resetOptionsActiveForPostId();
                    toggleOptionsVisibility(repostView, false);
				} catch (Exception e) {
					Log.e("PublicDataAdapter", "Options Menu Toggle.", e);
				}
			}
			super.onPostExecute(result);
		}

	}

        /**
         * Start shows the spinner and hides the star unless the spinner is already showing. End
         * hides and forgets the spinner, shows the star again and asks `handler` to re-apply the
         * favorite state. End may arrive several times; after the first, only the star and the
         * refresh are repeated.
         */
        Handler favoriteHandler = new Handler() {
            //
            // Handles Favorites Progressbar display
            //
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case EVENT_START_FAVORITE_PROGRESS: {
                        if (mFavoriteProgressView != null) {
                            if (!mFavoriteProgressView.isShown()) {
                                mFavoriteProgressView.setVisibility(View.VISIBLE);
                                favoriteView.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                    }
                    case EVENT_END_FAVORITE_PROGRESS: {
                        if (mFavoriteProgressView != null) {
                            mFavoriteProgressView.setVisibility(View.GONE);
                            mFavoriteProgressView = null;
                        }
                        if (favoriteView != null) {
                            favoriteView.setVisibility(View.VISIBLE);
                        }

                        if (handler != null) {
                            handler.sendEmptyMessage(3);
                        }
                        break;
                    }
                }
            }
        };


	/**
	 * 0 shows the repost success toast with the group name. 1 and 2 show the server's error text
	 * from the message bundle. 3 applies mSelectedPostIsFavorite to the last-clicked star and to
	 * the model at mSelectedPostIdPosition. It then rebinds, so rows drawn from the model show the
	 * right icon even if that star's view was recycled to another post.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message array) {
			switch (array.what) {
			case 0:
				Toast.makeText(mContext, mContext.getString(R.string.repost_message_money)
								+ " " + mGupshupGroupName, Toast.LENGTH_LONG)
						.show();
				break;
			case 1:
			case 2:
				try {
					Toast.makeText(mContext,
							array.getData().getString("message"),
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}
				break;
			case 3:
				try {
					if (favoriteView != null && publicItemDataModelList != null) {
						if (mSelectedPostIsFavorite == 0) {
							favoriteView.setImageResource(R.drawable.unfavourite);
							publicItemDataModelList.get(mSelectedPostIdPosition).setUserFavorite(false);
						} else {
							favoriteView.setImageResource(R.drawable.favorite);
							publicItemDataModelList.get(mSelectedPostIdPosition).setUserFavorite(true);
						}
						notifyDataSetChanged();
					}
				} catch (IndexOutOfBoundsException e) {
					Log.e("PublicDataAdapter", "PublicDataAdapter handler :: FAVORITE_UPDATE IndexOutOfBoundsException "
							+ mSelectedPostIdPosition );
				}
				break;
			}
		}
	};
}
