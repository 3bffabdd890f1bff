/*
 * Binds one public group's post stream to list rows, and adds a loading row at the end while
 * `keepOnAppending` is true. Each time that footer row is bound, the load-more listener is called
 * with the timestamp of the last post, which was recorded while the last real row was bound. So
 * scrolling to the bottom drives paging until `disableLoadMore` hides the footer and clears the
 * flag. Each post row wires reply, app-chooser, repost and share options, plus row click and
 * long-click callbacks supplied by the caller. A repost runs in `RepostAsyncTask`; its API result
 * reaches the observers registered in the constructor, which report it as toasts through the
 * adapter's own handler.
 */
package com.zalrebex.replyall.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.GroupsGetStreamAPI;
import com.zalrebex.gupshup.api.GupShupPostAPI;
import com.zalrebex.gupshup.api.ReportAbuseAPI;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.utils.Animations;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Raw `ArrayAdapter` over the caller's list. Position `mGroupPosts.size()` is reserved for the
 * loading footer and has no backing item.
 */
public final class PublicGroupStreamAdapter extends ArrayAdapter {
    private final String TAG = "PublicGroupStreamAdapter";

    Activity mContext = null;

    /**
     * The same list reference handed to `super`. `getCount`, `getItemViewType`, `getItem` and
     * `getView` index this field directly rather than the superclass.
     */
    private List<GroupsGetStreamAPI.GroupPostStream> mGroupPosts = null;

    private long selectedPostId;
    /**
     * Message id of the row whose options menu is shown. Zero means no row; `getView` compares it
     * with each row's message id.
     */
    private long optionsActiveForPostId;

    /**
     * True only while the show animation of an options menu runs. `rowClickListener` ignores taps
     * on post text during that window.
     */
    boolean isOpeningMenu = false;
    /**
     * Footer view, inflated on first need and then reused for every bind of the footer position.
     */
    private View pendingView = null;
    /**
     * While true, `getCount` adds the footer row and binding it requests more posts. It is atomic
     * and public so other code can clear it.
     */
    public AtomicBoolean keepOnAppending = new AtomicBoolean(true);
    /**
     * Timestamp of the last post as of its most recent bind. It is the argument for the next
     * `onLoadMore` call from the footer.
     */
    private long lastMsgTimeStamp;

    /**
     * Group name read from the shared-preference key "group". It is appended to the repost toast
     * and to the confirmation question.
     */
    String mGupshupGroupName = null;

    private ReportAbuseAPI mReportAbuseAPI = null;
    private GupShupPostAPI mGupShupPostApi = null;
    private final LayoutInflater mInflater;
    private final int rowViewId;
    private ImageLoader mImageLoader = null;

    CustomDialogs mYesNoDialog = null;
    private PublicGroup mPublicGroup = null;

    private Handler genericHandler = null;
    /**
     * A no-argument `Handler` is tied to the `Looper` of the thread that builds the adapter, so
     * toasts requested by API observers run on that thread. `what` 0 shows the repost-success text
     * with the group name. `what` 1 shows the "message" string from the message's bundle.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(mContext, mContext.getString(R.string.msg_txt_reposted_public) + " " + mGupshupGroupName, Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    try {
                        String message = msg.getData().getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The context is cast to `Activity` twice, so any other `Context` fails with
     * `ClassCastException`. Both API objects share the caller's handler.
     */
    public PublicGroupStreamAdapter(Context context, List<GroupsGetStreamAPI.GroupPostStream> grpPosts, Handler handler, PublicGroup publicGroup) {
        super(context, R.layout.stream_row, grpPosts);

        mContext = (Activity) context;
        mGroupPosts = grpPosts;
        rowViewId = R.layout.stream_row;
        genericHandler = handler;
        mInflater = ((Activity) context).getLayoutInflater();
        mReportAbuseAPI = new ReportAbuseAPI(mContext, genericHandler);
        mGupShupPostApi = new GupShupPostAPI(mContext, genericHandler);
        mPublicGroup = publicGroup;

        // The report-abuse result map marks outcomes with upper-case "SUCCESS" / "ERROR" keys. It
        // tracks the outcome and shows a toast; `onError` only tracks.
        mReportAbuseAPI.addObservers(new APIResponseListener() {

            public void onStart(Map<String, Object> items) {
            }

            public void onFinish() {
            }

            public void onConnectionFailure() {
            }

            public void onSuccess(Map<String, Object> items) {
                if (items.containsKey("SUCCESS")) {
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "success");
                    Utils.showToastLong(mContext, mContext.getString(R.string.msg_txt_report_response), true);
                } else if (items.containsKey("ERROR")) {
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "error");
                    Utils.showToastLong(mContext, "Error: " + (String) items.get("ERROR"), false);
                }
            }

            public void onError(Map<String, Object> items) {
                ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "error");
            }
        });

        // The repost result map uses lower-case "success" / "error" keys. On success it also sets
        // the "public_refresh" preference to true.
        mGupShupPostApi.addObservers(new APIResponseListener() {

            public void onStart(Map<String, Object> data) {
            }

            public void onSuccess(Map<String, Object> items) {
                if (items.containsKey("success")) {
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOST_RESULT, "success");
                    PublicGroupStreamAdapter.this.handler.sendEmptyMessage(0);
                    SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "public_refresh", true);
                } else if (items.containsKey("error")) {
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOST_RESULT, "error");
                    // The error text travels in a bundle under "message", which `handleMessage`
                    // case 1 reads back to build the toast.
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putCharSequence("message", (String) items.get("error"));
                    msg.what = 1;
                    msg.setData(data);
                    PublicGroupStreamAdapter.this.handler.sendMessage(msg);
                }
            }

            public void onFinish() {
            }

            public void onConnectionFailure() {
                // A connection failure is sent to the caller's handler as `what` 0, not to this
                // adapter's handler, so no repost toast appears.
                genericHandler.sendEmptyMessage(0);
            }

            public void onError(Map<String, Object> items) {
                if (items != null) {
                    if (items.containsKey("error")) {
                        ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOST_RESULT, "error");
                        Utils.showDialog(mContext, mContext.getString(R.string.error_repost), mContext.getString(R.string.Ok));
                    }
                }
            }
        });

        mImageLoader = new ImageLoader(mContext);

        mGupshupGroupName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group");
        // With no posts yet, asks for the first page with timestamp 0. `onLoadMore` forwards this
        // only if a listener is already set.
        if (mGroupPosts == null || mGroupPosts.isEmpty()) {
            onLoadMore(0L);
        }
    }

    /**
     * Example: 20 posts with appending on gives 21, and index 20 is the footer; with appending off
     * it gives 20.
     */
    public final int getCount() {
        if (mGroupPosts == null) {
            return 0;
        }

        if (keepOnAppending.get()) {
            return mGroupPosts.size() + 1; // one more for the loading row
        } else {
            return mGroupPosts.size();
        }
    }

    /**
     * -1 is `AdapterView`'s ignore type, so the `ListView` never recycles the footer view into a
     * post row or the reverse.
     */
    public final int getItemViewType(int position) {
        return (position == mGroupPosts.size() ? -1 : super.getItemViewType(position));
    }

    /**
     * One more type than the superclass reports, to account for the footer.
     */
    public final int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    public final void resetSelectedPostId() {
        this.selectedPostId = -1;
    }

    public final void resetOptionsActiveForPostId() {
        this.optionsActiveForPostId = 0l;
    }

    public final long getOptionsActiveForPostId() {
        return optionsActiveForPostId;
    }

    public final void setOptionsActiveForPostId(long optionsActiveForMsgId) {
        this.optionsActiveForPostId = optionsActiveForMsgId;
    }

    /**
     * Returns null at the footer position, because `getGroupPostStream` bounds-checks against the
     * list size.
     */
    public final Object getItem(int position) {
        return getGroupPostStream(position);
    }

    private GroupsGetStreamAPI.GroupPostStream getGroupPostStream(int position) {
        return (position < mGroupPosts.size() ? mGroupPosts.get(position) : null);
    }

    /**
     * Hides an already-inflated footer at once. After the flag is cleared, `getCount` drops the
     * extra row and `getView` stops calling `onLoadMore`.
     */
    public final void disableLoadMore() {
        if (pendingView != null) {
            pendingView.setVisibility(View.GONE);
        }
        keepOnAppending.set(false);
    }

    public final boolean isOpeningMenu() {
        return isOpeningMenu;
    }

    /**
     * Only the show direction touches `isOpeningMenu`. Hiding a menu leaves the flag as it is.
     */
    public final void toggleOptionsVisibility(final View vOptionsMenu, final boolean show) {
        Animations.toggleOptionsVisibility(vOptionsMenu, show, new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                if (show) {
                    isOpeningMenu = true;
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (show) {
                    isOpeningMenu = false;
                }
            }
        });
    }

    /**
     * Reuses `convertView` when given. Every field and listener of a post row is reassigned below,
     * because a recycled row still carries the previous post's state.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row;
        GroupsGetStreamAPI.GroupPostStream postObj;
        if (convertView == null) {
            row = mInflater.inflate(rowViewId, null);
        } else {
            row = convertView;
        }

        // Each bind of the footer calls `onLoadMore` again with the same timestamp until new posts
        // arrive. The listener therefore has to tolerate repeated requests.
        if (position == mGroupPosts.size() && keepOnAppending.get()) {
            if (pendingView == null) {
                if (mContext == null) {
                    throw new RuntimeException("You must either override getPendingView() or supply a pending View resource via the constructor");
                }
                View view = mInflater.inflate(R.layout.stream_row_loader, parent, false);
                view.setEnabled(false);
                view.setClickable(false);
                view.setFocusable(false);
                pendingView = view;
            }
            onLoadMore(lastMsgTimeStamp);
            row = pendingView;
        } else {
            postObj = getGroupPostStream(position);
            if (postObj != null) {
                // `super.getCount()` counts list items without the footer. Example: with 20 posts
                // only position 19 records its timestamp, and only while appending is on.
                if (position == super.getCount() - 1 && keepOnAppending.get()) {
                    lastMsgTimeStamp = postObj.getTimeStamp();
                }

                final ImageView imgView = (ImageView) row.findViewById(R.id.group_img);
                // Every row shows the group's image, not a per-post picture.
                mImageLoader.DisplayImage(mPublicGroup.getImageUrl(), imgView);

                final View vOptionsMenu = row.findViewById(R.id.options_menu);
                final TextView postText = (TextView) row.findViewById(R.id.last_post_msg);

                postText.setText(postObj.getMsg());
                ((TextView) row.findViewById(R.id.group_name)).setText(mPublicGroup.getName());

                ((TextView) row.findViewById(R.id.last_post_time)).setText(Utils.formatTimeForStream(postObj.getTimeStamp()));

                LinearLayout tail = (LinearLayout) row.findViewById(R.id.options_menu);

                // The id is kept as a string for tracking and sharing.
                final String postId = Long.toString(postObj.getMsgId());
                final String postMsg = postObj.getMsg();
                final String postTimestamp = Utils.formatTimeForStream(postObj.getTimeStamp());

                // Reply: the option has no action
                LinearLayout layout = (LinearLayout) tail.findViewById(R.id.option_reply);
                final PublicGroup mPublicGroup1 = this.mPublicGroup;
                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mPublicGroup1 == null) {
                            return;
                        }
                    }
                });

                LinearLayout layout2 = (LinearLayout) tail.findViewById(R.id.option_gapp);
                final PublicGroup mPublicGroup2 = this.mPublicGroup;
                layout2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mPublicGroup2 == null) {
                            return;
                        } else {
                            int postMessageId = 0;
                            try {
                                // Ids above `Integer.MAX_VALUE` make `parseInt` throw. The error
                                // is logged and 0 is passed to the chooser instead.
                                postMessageId = Integer.parseInt(postId);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "NumberFormatException :: postId: " + postId, e);
                            }

                            UtilsActivity.displayAppChooser(mContext, postMsg, postMessageId);
                        }
                    }
                });

                LinearLayout layout3 = (LinearLayout) tail.findViewById(R.id.option_repost);
                final PublicGroup mPublicGroup3 = this.mPublicGroup;
                layout3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mPublicGroup3 == null) {
                            return;
                        }
                        ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOST, postId);
                        // When the "public_repost_dont_show_dialog" preference is true, the repost
                        // starts without asking. Otherwise it starts only from the dialog's
                        // confirm button.
                        boolean dontShowDialog = SharedPrefrencesUtils.getBooleanSharedPreferences(mContext, "public_repost_dont_show_dialog");
                        // A new task is made per click because an `AsyncTask` instance can be
                        // executed only once.
                        final RepostAsyncTask repostTask = new RepostAsyncTask();
                        if (!dontShowDialog) {
                            String title = mContext.getString(R.string.repost);
                            String message = mContext.getString(R.string.msg_txt_repost_public) + " " + mGupshupGroupName + " ?";
                            String checkbocText = mContext.getString(R.string.msg_txt_report_checkbox);
                            mYesNoDialog = new CustomDialogs(mContext, title, message, checkbocText, new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The array is [message, id]; `doInBackground` reads only
                                    // index 1, the id.
                                    repostTask.execute(new String[] { postMsg, postId });
                                    mYesNoDialog.dismiss();
                                }
                            }, dontShowDialog);
                            mYesNoDialog.show();
                        } else {
                            repostTask.execute(new String[] { postMsg, postId });
                        }
                    }
                });

                LinearLayout layout4 = (LinearLayout) tail.findViewById(R.id.option_share);
                final PublicGroup mPublicGroup4 = this.mPublicGroup;
                layout4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.SHARE, postId);
                        if (mPublicGroup4 != null) {
                            UtilsActivity.openShare(mContext, mPublicGroup4, postId, postMsg, postTimestamp);
                        }
                    }
                });

                // `tail` and `vOptionsMenu` are looked up by the same id, so the branch below sets
                // the final visibility of this view.
                tail.setVisibility(View.GONE);

                final long msgId = postObj.getMsgId();
                final String message = postObj.getMsg();
                final long time = postObj.getTimeStamp();
                // Tapping the post text opens the replies screen with group id, name, message id,
                // text, timestamp and image URL, unless an options menu is mid-opening.
                final View.OnClickListener rowClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!isOpeningMenu()) {
                            UtilsActivity.openReplies(mContext, Long.parseLong("" + mPublicGroup.getGroupId()), mPublicGroup.getName(), msgId, message, time,
                                    mPublicGroup.getImageUrl());
                        }
                    }
                };

                final View view = row;
                final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // With no listener this returns false, so the long press is not consumed.
                        return ((mOnPublicGroupItemLongClickListener != null) ? mOnPublicGroupItemLongClickListener.onItemLongClickEvent(view, msgId) : false);
                    }
                };

                // Only the row whose id matches `optionsActiveForPostId` shows its menu and the
                // active background. All other rows are reset to hidden and transparent, which
                // undoes state left on a recycled view.
                if (optionsActiveForPostId == msgId) {
                    vOptionsMenu.setVisibility(View.VISIBLE);
                    row.setBackgroundResource(R.drawable.stream_row_background_active);
                } else {
                    vOptionsMenu.setVisibility(View.GONE);
                    row.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                }

                // A row tap, as opposed to a tap on the post text, sets the selector background
                // and notifies the caller's row listener. It does nothing if no listener is set.
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mOnRowClickListener != null) {
                            view.setBackgroundResource(R.drawable.stream_row_selector);
                            mOnRowClickListener.onRowClick(mPublicGroup.getGroupId(), mPublicGroup.getName(), msgId, mPublicGroup.getImageUrl());
                        }
                    }
                });
                row.setOnLongClickListener(longClickListener);

                postText.setOnClickListener(rowClickListener);
                postText.setOnLongClickListener(longClickListener);
            }
        }

        return row;
    }

    /**
     * Sends the repost off the UI thread; the server's answer comes back through the
     * `mGupShupPostApi` observers, not through this task's result.
     */
    final class RepostAsyncTask extends AsyncTask {

        protected Void doInBackground(Object... params) {
            // The cast works because `execute` received a `String[]`, which Java passes as the
            // varargs array itself.
            String string[] = (String[]) params;
            mGupShupPostApi.repostMessage(string[1]);
            return null;
        }

        /**
         * On the UI thread, clears the selected and active ids, then rebinds all rows so any open
         * options menu closes.
         */
        protected void onPostExecute(Object result) {
            resetSelectedPostId();
            setOptionsActiveForPostId(0l);
            notifyDataSetChanged();
            super.onPostExecute((Void) result);
        }
    }

    /**
     * Without a listener, load requests are dropped silently.
     */
    private void onLoadMore(long lastMessageTimestamp) {
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore(lastMessageTimestamp);
        }
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private OnRowClickListener mOnRowClickListener;
    private OnPublicGroupItemLongClickListener mOnPublicGroupItemLongClickListener;

    /**
     * `lastMessageTimestamp` is 0 for the initial request and otherwise the timestamp of the last
     * bound post.
     */
    public interface OnLoadMoreListener {
        public void onLoadMore(long lastMessageTimestamp);
    }

    public interface OnRowClickListener {
        public void onRowClick(long groupId, String groupName, long messageId, String imageUrl);
    }

    /**
     * The return value decides whether the long press on the row or post text is consumed.
     */
    public interface OnPublicGroupItemLongClickListener {
        public boolean onItemLongClickEvent(View view, long messageId);
    }

    public final void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    public final void setOnRowClickListener(OnRowClickListener onRowClickListener) {
        mOnRowClickListener = onRowClickListener;
    }

    public final void setOnItemLongClickListener(OnPublicGroupItemLongClickListener mOnItemLongClickListener) {
        mOnPublicGroupItemLongClickListener = mOnItemLongClickListener;
    }
}
