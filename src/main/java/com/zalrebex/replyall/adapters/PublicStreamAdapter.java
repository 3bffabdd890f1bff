/*
 * Binds rows of a public-post cursor into a list, adds a trailing footer row that asks for older
 * posts, and runs the repost, favorite and report-abuse actions for each post. getView fills each
 * data row from cached column indices and wires click handlers that capture that row's post.
 * Rendering the last data row records its post id and timestamp, and rendering the footer then
 * fires the load-more listener once for that post. API callbacks arrive through observer listeners
 * and are passed to two handlers, which show toasts and, after a favorite change, refresh the
 * list. Selection, open-options and favorite-progress state is kept in adapter fields, so the
 * hosting screen should drive it through the setters here.
 */
package com.zalrebex.replyall.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.FavoriteAPI;
import com.zalrebex.gupshup.api.GupShupPostAPI;
import com.zalrebex.gupshup.api.ReportAbuseAPI;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.privatechat.utils.Connectivity;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.db.PublicDataManager;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;
import com.zalrebex.replyall.utils.Animations;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rows come from the wrapped cursor. When keepOnAppending is set, one extra position equal to the
 * cursor count is the load-more footer, so every position check compares against super.getCount().
 */
public final class PublicStreamAdapter
extends SimpleCursorAdapter
{
    /**
     * Message codes for favoriteHandler: the start code shows the favorite spinner, and the end
     * code hides it and rebinds the list.
     */
    public final int EVENT_START_FAVORITE_PROGRESS = 11;
    public final int EVENT_END_FAVORITE_PROGRESS = 12;
                    /**
                     * Set only through setLatestMsgTimeStamp and returned as it was stored; the
                     * adapter itself never reads it.
                     */
                    long             latestMsgTimeStamp     = 0;
                 long             prevLatestMsgTimeStamp = 0;
        /**
         * Row position where the "Older Messages" divider is shown. 0 means no divider, because
         * getView requires position > 0.
         */
        private int demarcaterPosition;


       /**
        * Each repost confirmation creates a new dialog and keeps it here, so its confirm button
        * can dismiss that same dialog.
        */
       private CustomDialogs         mRepostConfirmationDialog                  = null;
       private CustomDialogs         mReportAbuseConfirmationDialog             = null;
    /**
     * These three API clients are created in the constructor with listeners attached there; the
     * constructor is the only place their callbacks are set.
     */
    private GupShupPostAPI                           mGupShupPostApi                            = null;
    private FavoriteAPI                                   mFavoriteAPI                                   = null;
    private ReportAbuseAPI                           mReportAbuseAPI                            = null;
    
    /**
     * Footer view, inflated once on first need and then returned for the footer position on every
     * later call.
     */
    private View                                pendingView                                = null;
    /**
     * Options menu that the report-abuse success callback collapses when it is non-null.
     */
    private View                         reportAbuseView                            = null;
    /**
     * Options menu of the post most recently reposted; RepostAsyncTask collapses it when the task
     * finishes.
     */
    private View                         repostView                                 = null;
    /**
     * Spinner of the row whose favorite request is running. favoriteHandler clears it to null when
     * the request ends.
     */
    private ProgressBar                  mFavoriteProgressView                      = null;
    
    /**
     * Post id of the last data row as last bound, or -1 before any last row is seen.
     * loadMorePostId stores the last id already requested, so each id triggers load-more only
     * once.
     */
    int                  lastPostId                                 = -1;
    int                  loadMorePostId                             = -1;
    long                 firstTimestamp                             = -1;
    long                 lastTimestamp                              = -1;
    /**
     * Post id highlighted as selected; -1 means none, and reset() puts it back to -1.
     */
    long                 mSelectedPostId                            = -1;
    /**
     * Post id whose options menu is currently open; 0 means no options menu is active.
     */
    private   long                         optionsActiveForPostId          = 0;
              /**
               * 1 when the post being toggled is a favorite after the last API success, otherwise
               * 0. It is written to the database together with mSelectedPostId.
               */
              int                          mSelectedPostIsFavorite         = 0;
              /**
               * Set when the unread divider is drawn and cleared by setLatestMsgTimeStamp.
               */
              boolean                      flagForUnread                   = false;
    
    /**
     * Controls whether the footer exists: getCount adds one row only while this is true.
     * enableLoadMore and disableLoadMore flip it.
     */
    private AtomicBoolean                  keepOnAppending                 = new AtomicBoolean(true);
    
    
    
            /**
             * Handler supplied by the caller. It is passed to two API clients and receives what 0
             * on connection failures; what it does with that message is not defined here.
             */
            Handler              mHandler = null;
            String               strReply = null;
            String               strReplies = null;
            String               msgNotConnected = null;
            String               msgLoadMore = null;
            /**
             * True only while an opening options animation is running; toggleOptionsVisibility
             * sets it and clears it.
             */
            boolean              isOpeningMenu = false;
            Context              mContext;
            
    private LayoutInflater     inflater = null;
    
        public ImageLoader imageLoader;
        private OnLoadMoreListener mOnLoadMoreListener  ;
        OnRowClickListener mOnRowClickListener;
        ActivityStreamAdapter.OnPublicItemLongClickListener mOnPublicItemLongClickListener;
        
    
    /**
     * Column positions read once in the constructor from the first cursor. Any cursor swapped in
     * later must have the same column order, otherwise rows read the wrong fields.
     */
    private int                     group_name_index;
    private int                     group_id_index;
    private int                     post_id_index;
    private int                     msg_index;
    private int                     time_stamp_index;
    private int                     image_url_index;
    private int                     reply_count_index;
    private int                     favorite_count_index;
    private int                     repost_count_index;
    private int                     is_user_favorite;
    private int                    originator_index;

    
    /**
     * Columns mapped one to one onto the view ids in the to array for SimpleCursorAdapter. getView
     * sets these views directly anyway.
     */
    private static String[]                          from                       = new String[] { "msg", 
                                                                                                "image_url", 
                                                                                                "name", 
                                                                                                "time_stamp",
    			                                                                                "originator_group_id"};
    /**
     * View ids matched by position with the from array above; both arrays must keep the same
     * length and order.
     */
    private static int[]                             to                         = new int[] { R.id.tv_post_message, 
                                                                                            R.id.img_row_user, 
                                                                                            R.id.tv_name, 
                                                                                            R.id.tv_post_time_stamp,
    			                                                                            R.id.tv_post_originator};

    /**
     * Stores the context and handler, builds the API clients, caches column indices and labels,
     * and attaches the three API listeners. The last step comes after the clients exist, because
     * each listener is added to an already created client.
     */
    public PublicStreamAdapter(Context context, Cursor data, Handler handler)
    {
        super(context,
             R.layout.act_activity_stream_item,
             data,
             from,
             to);
        mContext = context;
        mHandler = handler;
        imageLoader = new ImageLoader(context.getApplicationContext());
        strReply = mContext.getString(R.string.lbl_reply);
        strReplies = mContext.getString(R.string.lbl_replies);
        mReportAbuseAPI = new ReportAbuseAPI(mContext, mHandler);
        mGupShupPostApi = new GupShupPostAPI(mContext, mHandler);
        mFavoriteAPI = new FavoriteAPI(mContext);
        
        // getColumnIndex returns -1 for a column the cursor lacks, and getView would then fail
        // when reading that field.
        post_id_index = data.getColumnIndex("post_id");
        group_id_index = data.getColumnIndex("group_id");
        group_name_index = data.getColumnIndex("name");
        msg_index = data.getColumnIndex("msg");
        time_stamp_index = data.getColumnIndex("time_stamp");
        image_url_index = data.getColumnIndex("image_url");
        reply_count_index = data.getColumnIndex("reply_count");
        favorite_count_index = data.getColumnIndex("favorite_count");
        repost_count_index = data.getColumnIndex("repost_count");
        is_user_favorite = data.getColumnIndex("is_user_favorite");
    	originator_index = data.getColumnIndex("originator_group_id");        
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        msgNotConnected = mContext.getString(R.string.txt_not_connected_click_to_retry); 
        msgLoadMore = mContext.getString(R.string.loading_more_posts);
        // Group name read from preferences. It is added to the repost confirmation text and to the
        // repost success toast.
        mGupshupGroupName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group");
        // Report-abuse results. A map holding "SUCCESS" shows a toast and collapses the menu; a
        // map holding "ERROR" shows the error text. onError is only logged as an analytics event.
        mReportAbuseAPI.addObservers(new APIResponseListener()
        {
            @Override
            public void onError(Map<String, Object> data)
            {
                ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "error");
            }

            @Override
            public void onStart(Map<String, Object>         data) {}

            @Override
            public void onSuccess(Map<String, Object>       data)
            {
                // Success is detected by the presence of the "SUCCESS" key, not by its value.
                if (data.containsKey("SUCCESS"))
                {
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "success");
                        Utils.showToastLong(mContext, mContext.getString(R.string.toast_abuse_reported), true);
                        if (reportAbuseView != null){
                            resetOptionsActiveForPostId();
                            toggleOptionsVisibility(reportAbuseView, false);
                        }
                }
                else if (data.containsKey("ERROR"))
                {
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "error");

                    Utils.showToastLong(mContext, "Error: " + (String)data.get("ERROR"), false);
                }
            }

            @Override
            public void onConnectionFailure()
            {}

            @Override
            public void onFinish()
            {}
        });

        // Repost results. Success is sent to this adapter's handler as what 0 and errors as what
        // 1; a connection failure goes to the caller's handler instead.
        mGupShupPostApi.addObservers(new APIResponseListener()
        {
            @Override
            public void onError(Map<String, Object> errors)
            {
                if (errors != null && errors.containsKey("error"))
                {
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOST_RESULT, "error");

                    Utils.showDialog(mContext,
                                     mContext.getString(R.string.lbl_error_repost_failed),
                                     mContext.getString(R.string.check_you_connection));
                }
            }

            @Override
            public void onStart(Map<String, Object> data) {}
            @Override
            public void onSuccess(Map<String, Object> items)
            {
                // The "success" key is checked before "error", so a map holding both counts as a
                // success.
                if (items.containsKey("success"))
                {
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOST_RESULT, "success");

                    // Broadcasts the "repost_done" action so other components can react; the
                    // adapter does not listen for it itself.
                    Intent intent = new Intent();
                    intent.setAction("repost_done");
                    mContext.sendBroadcast(intent);
                    // Sets the "public_refresh" preference so another part of the app can know the
                    // public stream needs reloading.
                    SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "public_refresh", true);
                    PublicStreamAdapter.this.handler.sendEmptyMessage(0);
                }
                else if (items.containsKey("error"))
                {
                    // The error text is copied into a Bundle under "message", because handler
                    // cases 1 and 2 read it from that key.
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOST_RESULT, "error");

                    Message message = new Message();
                    Bundle bb = new Bundle();
                    bb.putCharSequence("message", (String) items.get("error"));
                    message.what = 1;
                    message.setData(bb);
                    PublicStreamAdapter.this.handler.sendMessage(message);
                }
            }
            // Sends what 0 to the external handler, not to this adapter's handler, so the repost
            // success toast is not shown on connection failure.
            public void onConnectionFailure() {
                mHandler.sendEmptyMessage(0);
            }

            @Override
            public void onFinish()
            {}
        });

        // Favorite results. Every path ends by sending EVENT_END_FAVORITE_PROGRESS, so the spinner
        // is hidden and the list rebinds even on error or connection failure.
        mFavoriteAPI.addObservers(new APIResponseListener()
        {
            @Override
            public void onError(Map<String, Object> data) {
                favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
            }
            @Override
            public void onStart(Map<String, Object> data) {
                favoriteHandler.sendEmptyMessage(EVENT_START_FAVORITE_PROGRESS);
            }

            // On success the favorite state is written to the database before the end event. The
            // notifyDataSetChanged in that event then redraws the star from the database row.
            @Override
            public void onSuccess(Map<String, Object>       items)
            {
                if (items != null){
                    if (items.containsKey("success"))
                    {
                        // The post id and status in the response override the values
                        // onFavoriteClick stored, so the database update targets the post the
                        // server named.
                        if (items.containsKey("post_id"))
                            mSelectedPostId         = (Long)items.get("post_id");
                        if (items.containsKey("status"))
                        {
                            boolean status = (Boolean) items.get("status");
                            if (status)
                            {
                                mSelectedPostIsFavorite     = 1;
                            }
                            else
                            {
                                mSelectedPostIsFavorite     = 0;
                            }
                        }
                        // Runs even when the map has no "status" key; the value last stored in
                        // mSelectedPostIsFavorite is written then.
                        PublicDataManager.updateFavoriteStateInDb(mContext,
                                                                         "" + mSelectedPostId,
                                                                          mSelectedPostIsFavorite);
                    }
                    else if (items.containsKey("error"))
                    {
                        Message message = new Message();
                        Bundle bb = new Bundle();
                        bb.putCharSequence("message", (String) items.get("error"));
                        message.what = 2;
                        message.setData(bb);
                        PublicStreamAdapter.this.handler.sendMessage(message);
                    }
                }
                // Sent for a null map too, so the spinner never stays visible after a response.
                favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
            }
            // Ends the spinner and also sends what 0 to the caller's handler.
            public void onConnectionFailure() {
                favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
                mHandler.sendEmptyMessage(0);
            }

            @Override
            public void onFinish()
            {
                favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
            }
        });
    }
    
    private String mGupshupGroupName = "";
    
    
    /**
     * Returns the value given to setLatestMsgTimeStamp, or 0 if it was never set.
     */
    public long getLatestMsgTimeStamp(){
        return latestMsgTimeStamp;
    }
    
    /**
     * Stores the timestamp and clears flagForUnread, so a divider drawn afterwards sets the flag
     * again.
     */
    public void setLatestMsgTimeStamp(long mTimeStamp){
        this.latestMsgTimeStamp = mTimeStamp;
        flagForUnread = false;
    }
    
    public void setOnItemLongClickListener(ActivityStreamAdapter.OnPublicItemLongClickListener listener){
        mOnPublicItemLongClickListener = listener;
    }
    
    /**
     * 0 matches no post, so after this call no row shows its options menu at its next bind.
     */
    public void resetOptionsActiveForPostId()
    {
        optionsActiveForPostId = 0;
    }
    
    public long getOptionsActiveForPostId()
    {
        return optionsActiveForPostId;
    }
    
    public void setOptionsActiveForPostId(long optionsActiveForMsgId)
    {
        this.optionsActiveForPostId = optionsActiveForMsgId;
    }
    
    /**
     * Shows the footer and turns appending back on. notifyDataSetChanged is needed because
     * getCount grows by one row.
     */
    public void enableLoadMore()
    {
        if (pendingView != null)
            pendingView.setVisibility(View.VISIBLE);
        keepOnAppending.set(true);
        notifyDataSetChanged();
    }
    
    /**
     * Hides the footer and removes its row; getCount then equals the cursor count.
     */
    public void disableLoadMore()
    {
        if (pendingView != null)
            pendingView.setVisibility(View.GONE);
        keepOnAppending.set(false);
        notifyDataSetChanged();
    }
    
    
    /**
     * Returns the list position, not the post id, so item ids change when rows are added before a
     * post.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    /**
     * Returns null for the footer position. For data rows it returns the cursor moved to that
     * position by the base adapter.
     */
    @Override
    public Cursor getItem(int position) {
        if (getItemViewType(position) == IGNORE_ITEM_VIEW_TYPE)
        {
            return null;
        }
        else
        {
            return (Cursor) super.getItem(position);
        }
    }

    /**
     * Inflates with no parent, so the root layout's own parameters are not applied from a parent
     * at this point.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.act_activity_stream_item, null);
    }
    
    
    /**
     * The footer sits at index super.getCount(); every other index keeps the base view type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == super.getCount()) {
            // IGNORE_ITEM_VIEW_TYPE is -1, so it's never going to be the same
            // view type as the other items, guaranteeing it'll be re-created
            return IGNORE_ITEM_VIEW_TYPE;
        } else {
            return super.getItemViewType(position);
        }
    }
    
    /**
     * One extra type is counted for the footer so the list keeps separate pools of recycled views.
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }
    
    /**
     * Builds either the footer or a post row. Post rows reuse convertView, and every listener is
     * set anew on each bind because the view may be recycled from another post.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Cursor cursorSuper = this.getCursor();

        // A row view is inflated even for the footer position, although the footer path returns
        // pendingView instead.
        if (convertView == null){
            convertView = newView(mContext, cursorSuper, parent);
        }
        // The footer branch runs only while appending is on; with appending off getCount never
        // reaches this index.
        if (position == super.getCount() && keepOnAppending.get())
        {
            /*** Footer row: lazily create the loading view ***/
            if (pendingView == null){
                pendingView = inflater.inflate(R.layout.loading_more, parent, false);

                if (pendingView != null)
                {
                    ProgressBar pb = (ProgressBar) pendingView.findViewById(R.id.progress);
                    TextView txt = (TextView) pendingView.findViewById(R.id.txt_val);
                    pendingView.setTag(R.id.progress, pb);
                    pendingView.setTag(R.id.txt_val, txt);
                }
            }
            /*** In case data is already loading, DO NOT trigger loading ***/
            
            if (lastPostId >= 0 && lastPostId != loadMorePostId && Connectivity.isConnected(mContext))
            {
                // Example: the cursor has 20 rows and row 19 held post 501. The footer calls
                // onLoadMore(501, ts) and stores 501, so later binds of the footer do nothing
                // until a new last row changes lastPostId.
                onLoadMore(lastPostId, lastTimestamp);
                loadMorePostId = lastPostId;
            }
            // Connected: a non-empty cursor shows the loading state, an empty one shows "No group
            // posts" without a spinner. Offline: the footer turns into a tap-to-retry row.
            if (Connectivity.isConnected(mContext)) {
                
                // Shows the loading state on every footer bind while connected, including when no
                // new request was sent in this call.
                if(cursorSuper != null && cursorSuper.getCount() > 0){
                    setLoadMoreState(pendingView);
                    
                }else{
                    if (pendingView != null)
                    {
                        ProgressBar pb = (ProgressBar) pendingView.findViewById(R.id.progress);
                        if (pb != null)
                            pb.setVisibility(View.GONE);
                        TextView tv = (TextView) pendingView.findViewById(R.id.txt_val);
                        if (tv != null){
                            tv.setText("No group posts");
                        }
                    }
                    
                }
            } else {
                // Offline footer: the listeners it installs let a tap start the load-more request
                // later.
                setNotConnectedState(pendingView);
            }
            // The same footer view is returned every time, whatever convertView was passed in.
            return pendingView;
        }
        else
        {
        	Cursor cursor = cursorSuper;
            final Context context1 = this.mContext;
        	// The shared cursor is moved to this row before any column is read; the rest of the
        	// branch relies on that position.
        	cursor.moveToPosition(position);
        	 final View commItem = convertView;
        	// row data variables
        	 final long postId  = cursor.getLong(post_id_index);
        	 final long groupId  = cursor.getLong(group_id_index);
        	 final String groupName  = cursor.getString(group_name_index);
        	 final  String imageUrl = cursor.getString(image_url_index);
        	
        	// item variables
        	final View vOptionsMenu = convertView.findViewById(R.id.ll_options_menu);
        	final TextView tvReplies = (TextView) convertView.findViewById(R.id.tv_replies);
        	final TextView tvRepostCount = (TextView) convertView.findViewById(R.id.tv_repost_count);
        	final TextView tvFavoriteCount = (TextView) convertView.findViewById(R.id.tv_favorite_count);
        	final TextView tvFav_Repost_Divider = (TextView) convertView.findViewById(R.id.tv_favorite_repost_divider);
        	final TextView tvReply_Fav_Divider = (TextView) convertView.findViewById(R.id.tv_reply_favorite_divider);
            
        	final LinearLayout llReply = (LinearLayout)convertView.findViewById(R.id.ll_reply);
        	final LinearLayout llExternalShare = (LinearLayout)convertView.findViewById(R.id.ll_external_options);
        	final LinearLayout llRepost = (LinearLayout)convertView.findViewById(R.id.ll_repost);
        	final LinearLayout llPrivateShare = (LinearLayout)convertView.findViewById(R.id.ll_private_options);
        	final LinearLayout llOriginator = (LinearLayout)convertView.findViewById(R.id.ll_post_originator);
        	final ImageView ivFavorite = (ImageView) convertView.findViewById(R.id.iv_favorite);
        	final ProgressBar pbFavorite = (ProgressBar)convertView.findViewById(R.id.pb_favorite);

        	// Hides the spinner a recycled view may still show from another post's favorite
        	// request.
        	pbFavorite.setVisibility(View.INVISIBLE);
        	final TextView tvWhatsHappeningtext = (TextView) convertView.findViewById(R.id.tv_post_message);
        	final ImageView ivUserImage = (ImageView) convertView.findViewById(R.id.img_row_user);
        	final TextView tvname =  (TextView) convertView.findViewById(R.id.tv_name);
        	final TextView tvpostTS =  (TextView) convertView.findViewById(R.id.tv_post_time_stamp);
        	final TextView tvPostOriginator =  (TextView) convertView.findViewById(R.id.tv_post_originator);
        	// Row tap: records the selected post, highlights it at once and reports the post's
        	// group and image to the row listener. Nothing happens when no listener is set.
        	convertView.setOnClickListener(new OnClickListener() 
        	{
        		@Override
        		public void onClick(View v) 
        		{
                    if (mOnRowClickListener != null){
                        mSelectedPostId = postId;
            			commItem.setBackgroundResource(R.color.gray_burst);
                        mOnRowClickListener.onRowClick(groupId, groupName, postId, imageUrl);
                    }
        		}
        	});
        	
            // Long press returns whatever the external listener returns; with no listener it
            // returns false, so the press is not consumed.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v)
                {
                    boolean result = false;
                    if (mOnPublicItemLongClickListener != null){
                        result = mOnPublicItemLongClickListener.onItemLongClickEvent(commItem, postId);
                    }
                    return result;
                }
    		});
        	tvWhatsHappeningtext.setText(cursor.getString(msg_index));
        	
        	// The message text repeats the row tap behaviour, so tapping the text also selects the
        	// post.
        	tvWhatsHappeningtext.setOnClickListener(new OnClickListener() {

                
                @Override
                public void onClick(View v)
                {
                    if (mOnRowClickListener != null){
                        mSelectedPostId = postId;
            			commItem.setBackgroundResource(R.color.gray_burst);
                        mOnRowClickListener.onRowClick(groupId, groupName, postId, imageUrl);
                    }
                }
            });
        	// Selection highlight from mSelectedPostId. It is set before the options-menu block,
        	// which sets the background again.
        	if (mSelectedPostId == postId)
            {
        		commItem.setBackgroundResource(R.color.gray_burst);
        	}
        	else
            {
        		commItem.setBackgroundDrawable(null);
        	}
            // Runs after the selection background, so the background set here is the one the row
            // keeps. The open post gets the menu and its own colour, and every other row hides the
            // menu.
            if (optionsActiveForPostId == postId)
            {
                vOptionsMenu.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.color.cacaca);
            }
            else
            {
                vOptionsMenu.setVisibility(View.GONE);
                convertView.setBackgroundColor(this.mContext.getResources().getColor(android.R.color.transparent));
            }

            // Long press on the message text uses the same delegation and result as the row.
            tvWhatsHappeningtext.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v)
                {
                    boolean ret = false;
                    if (mOnPublicItemLongClickListener != null){
                        ret = mOnPublicItemLongClickListener.onItemLongClickEvent(commItem, postId);
                    }
                    return ret;
                }
            });
        	tvname.setText(groupName);
        	String timeStamp = null;
        	long TS = 0;
        	TS = cursor.getLong(time_stamp_index);

        	// The divider appears on the row at demarcaterPosition; for example, with the value 5
        	// it shows above row 5's content. Position 0 never shows it.
        	if(position > 0 && position == demarcaterPosition){
        	    convertView.findViewById(R.id.rl_unread).setVisibility(View.VISIBLE);
        	    TextView tvUnread = (TextView)convertView.findViewById(R.id.tv_unread);
        	    tvUnread.setText(" Older Messages");
        	    flagForUnread = true;
        	} else {
        	    convertView.findViewById(R.id.rl_unread).setVisibility(View.GONE);
        	}
        	
        	// The timestamp column is turned into display text by Utils.formatTimeForStream.
        	timeStamp = Utils.formatTimeForStream(TS);
        	tvpostTS.setText(timeStamp);
        	
        	// The avatar is loaded from the image URL through the shared ImageLoader.
        	imageLoader.DisplayImage(imageUrl, ivUserImage);
        	
        	// Reply, favorite and repost counts are shown as the number followed by a singular or
        	// plural label, and each is hidden at 0. Dividers appear only between counts that are
        	// visible.
        	int replies = cursor.getInt(reply_count_index);
        	int fav = cursor.getInt(favorite_count_index);
        	int repost = cursor.getInt(repost_count_index);
        	// Example: 1 reply gives "1" followed by the lbl_reply text, 3 gives "3" followed by
        	// lbl_replies, and 0 hides the view.
        	if (replies > 0)
        	{
        		if (replies == 1)
        		{
        			tvReplies.setText(replies + context1.getString(R.string.lbl_reply));
        		}
        		else
        		{
        			tvReplies.setText(replies + context1.getString(R.string.lbl_replies));
        		}
        		tvReplies.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		tvReplies.setVisibility(View.GONE);
        	}

        	if (fav > 0)
        	{
        		if (fav == 1)
        		{
        			tvFavoriteCount.setText(fav + context1.getString(R.string.lbl_favorite));
        		}
        		else
        		{
        			tvFavoriteCount.setText(fav + context1.getString(R.string.lbl_favorites));
        		}
        		tvFavoriteCount.setVisibility(View.VISIBLE);
        		// Reply/favorite divider: shown only when both replies and favorites are above 0.
        		if(replies > 0)
        		tvReply_Fav_Divider.setVisibility(View.VISIBLE);
        		else
        		tvReply_Fav_Divider.setVisibility(View.GONE);
        	}
        	else
        	{
        		tvFavoriteCount.setVisibility(View.GONE);
        		tvReply_Fav_Divider.setVisibility(View.GONE);
        	}
        	
        	// Example: replies 0, favorites 2, reposts 1 shows the favorite/repost divider and
        	// hides the reply/favorite one.
        	if (repost > 0)
        	{
        		if (repost == 1)
        		{
        			tvRepostCount.setText(repost + context1.getString(R.string.lbl_repost));
        		}
        		else
        		{
        			tvRepostCount.setText(repost + context1.getString(R.string.lbl_reposts));
        		}
        		tvRepostCount.setVisibility(View.VISIBLE);
        		// The divider before reposts is shown if either earlier count is visible.
        		if(replies > 0 || fav >0)
                    tvFav_Repost_Divider.setVisibility(View.VISIBLE);
                else
                    tvFav_Repost_Divider.setVisibility(View.GONE);
        	}
        	else
        	{
        		tvRepostCount.setVisibility(View.GONE);
        		tvFav_Repost_Divider.setVisibility(View.GONE);
        	}
        	// Any positive stored value shows the "on" star. The star is made visible here again
        	// because onFavoriteClick hid it.
        	int isFav = 0;
        	isFav = cursor.getInt(is_user_favorite);
        	ivFavorite.setVisibility(View.VISIBLE);
        	if(isFav > 0){
        		ivFavorite.setImageResource(R.drawable.fav_on);
        	}else{
        		ivFavorite.setImageResource(R.drawable.fav_off);
        	}
            
        	 long postOriginatorId = 0; 
        	postOriginatorId = cursor.getLong(originator_index);
        	// Originator id 0 means the post has no originator, and the originator views are
        	// hidden.
        	if(postOriginatorId != 0){
        		llOriginator.setVisibility(View.VISIBLE);
        		tvPostOriginator.setVisibility(View.VISIBLE);
        		final String mPostOriginatorId = "" + postOriginatorId;
        		Cursor groupName1 = null;
        			String mOriginatorGropName = "";
        			try{
    	        	    // Looks up the originator group's name in the content provider. If no row
    	        	    // is found, the label keeps whatever text the recycled view held.
    	        	    groupName1 = context1.getContentResolver().query(DataProvider.URI_PUBLIC_GROUP_DETAILS, 
    	        									new String[]{"name"}, 
    	        									"group_id = ?", 
    	        									new String[]{mPostOriginatorId}, null);
    	        	    // Only the first matching row is used.
    	        	    if (groupName1 != null && !groupName1.isClosed() && groupName1.moveToNext()){
    	        	    	mOriginatorGropName = groupName1.getString(0);
    	        	    	tvPostOriginator.setText(" @" + mOriginatorGropName);
    	        	    }
    	        		}catch (Exception e){
    	        		    Log.e("PublicStreamAdapter","Exception in PublicStreamAdapter fillDataInView: ",e);
    	        	}
    	        	finally{
    	        		// The lookup cursor is closed on every path, including after an exception.
    	        		if (groupName1 != null && !groupName1.isClosed()){
    	        			groupName1.close();
    	        		}
    	        	}
        		final String originatorName = mOriginatorGropName;
        		int isGroupMember  = 0;	
        		// Membership is read from Cache at bind time and passed on as isMember. The click
        		// handler checks Cache again to choose which screen to open.
        		if(Cache.contains(""+postOriginatorId)){
        		    isGroupMember = 1;
        		}
        		final int isMember = isGroupMember;
        		// A tap opens the group screen for cached groups and the explore screen for the
        		// others, passing the name found above, which may be empty.
        		tvPostOriginator.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					    String grpId = mPostOriginatorId;
						if(Cache.contains(mPostOriginatorId)){
						    UtilsActivity.openPublicGroupActivity(context1, grpId, originatorName, isMember);
						}else{
	        		    UtilsActivity.openExploreGroupfromOriginator(context1, grpId, originatorName, true);
						}
					}
				});
        		
        		
        	}else{
        		llOriginator.setVisibility(View.GONE);
        		tvPostOriginator.setVisibility(View.GONE);
        	}
        	
        	
        	
        	// Snapshot of the row that the reply, share, repost and favorite handlers receive.
        	final PublicDataItem item = new PublicDataItem();
        	item.setPostId(postId);
        	item.setGrpId(groupId);
        	item.setGroup(groupName);
        	item.setImage(imageUrl);
        	// The message is taken from the TextView just filled from the cursor.
        	item.setMessage("" + tvWhatsHappeningtext.getText());
        	item.setTimestamp(TS);
        	
        	// Action buttons pass the captured item to overridable methods, so a subclass can
        	// change the actions without touching binding.
        	llReply.setOnClickListener(new OnClickListener() 
        	{
    			@Override
    			public void onClick(View v) 
    			{
    				PublicStreamAdapter.this.onReplyClick(item);
    			}
    		});
        	llExternalShare.setOnClickListener(new OnClickListener() 
        	{
    			@Override
    			public void onClick(View v) 
    			{
    				PublicStreamAdapter.this.onShareExternalClick(item);
    			}
    		});
        	llRepost.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    PublicStreamAdapter.this.onRepostClick(item,vOptionsMenu);
                }
            });
        	llPrivateShare.setOnClickListener(new OnClickListener() 
        	{
    			@Override
    			public void onClick(View v) 
    			{
    				PublicStreamAdapter.this.onSharePrivateClick(item);
    			}
    		});
        	// The favorite tap hides the star and hands the row spinner to onFavoriteClick. The
        	// star comes back when the list rebinds after the request ends.
        	ivFavorite.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ivFavorite.setVisibility(View.INVISIBLE);
	        		PublicStreamAdapter.this.onFavoriteClick(item,pbFavorite);
				}
			});
            
            // Moves the cursor to the row again before reading bookkeeping columns, since code
            // above may have moved the shared cursor.
            cursor.moveToPosition(position);
            // Only the last data row records the load-more anchor, and only while appending is on,
            // so the footer asks for posts older than this one.
            if (position == super.getCount() - 1 && keepOnAppending.get() && cursor != null && !cursor.isBeforeFirst())
            {
                lastPostId = cursor.getInt(cursor.getColumnIndex("post_id"));
                lastTimestamp = cursor.getLong(cursor.getColumnIndex("time_stamp"));
            }
            
            // Row 0 records the newest timestamp, which getFirstTimestamp returns.
            if (position == 0)
            {
                firstTimestamp = cursor.getLong(cursor.getColumnIndex("time_stamp"));
            }
        }
        return convertView;
    }
       
    /**
     * Post id of the last bound data row, or -1 if none has been bound.
     */
    public int getLastPostId()
    {
        return lastPostId;
    }

    /**
     * Timestamp of row 0 at its last bind, or -1 before that.
     */
    public long getFirstTimestamp()
    {
        return firstTimestamp;
    }

    
    
    /***
     * loaded more items
     */
    public void onLoadMore(int postId, long timestamp)
    {
        // Without a listener the request is dropped, but callers still store loadMorePostId, so
        // that post id is not requested again.
        if (mOnLoadMoreListener != null)
        {
            mOnLoadMoreListener.onLoadMore(postId, timestamp);
        }
    }
    
   
    
    /**
     * The listener receives the last post id and timestamp each time more posts are needed.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener)
    {
    	this.mOnLoadMoreListener = onLoadMoreListener;
    }
    
    
    /**
     * Without this listener, tapping a row or its text does nothing.
     */
    public  void setOnRowClickListener(OnRowClickListener listener){
    	mOnRowClickListener = listener;
    }
    
    /**
     * Called with the id and timestamp of the last loaded post, for fetching the posts after it.
     */
    public static interface OnLoadMoreListener
    {
        public void onLoadMore(int post_id, long timestamp);
    }
    
    
    /**
     * Gets the tapped post's group id and name, post id and image URL.
     */
    public static interface OnRowClickListener{
    	public void onRowClick(long groupId, String groupName, long postId, String imageUrl);
    }
    
    
    
    /**
     * The footer is reported as disabled so the list does not treat it as a selectable item.
     */
    @Override
    public boolean isEnabled(int position)
    {
        /***
         * In case the position is pointing to the footer view, please return
         * "Disabled"
         */
        if (position == super.getCount() && keepOnAppending.get())
        {
            // Returned only for the footer position while appending is on.
            return false;
        }
        
        /***
         * In all other cases return "Enabled"
         */
        return super.isEnabled(position);
    }
    
    /**
     * The count includes the footer row only while appending is on; for example, 20 cursor rows
     * give 21.
     */
    @Override
    public int getCount()
    {
        // Atomic read, so a flag changed by enableLoadMore or disableLoadMore is seen at once.
        if (keepOnAppending.get())
        {
            return super.getCount() + 1;
        }
        else
        {
            return super.getCount();
        }
    }
    
    /**
     * Makes the whole footer, its spinner and its text into one retry target that shows the
     * not-connected message.
     */
    public void setNotConnectedState(View pendingView)
    {
        if (pendingView != null)
        {
            // Retry switches the footer to the loading state first, then sends the request only if
            // the last post id has not yet been requested.
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // pendingView here is this method's parameter, captured by the listener.
                    setLoadMoreState(pendingView);
                    if (lastPostId >= 0 && lastPostId != loadMorePostId)
                    {
                        onLoadMore(lastPostId, lastTimestamp);
                        loadMorePostId = lastPostId;
                    }
                }
            };
            // The same listener is set on the footer, the spinner and the text, so a tap on any of
            // them retries.
            pendingView.setOnClickListener(listener);
            
            ProgressBar pb = (ProgressBar) pendingView.findViewById(R.id.progress);
            if (pb != null)
            {
                pb.setVisibility(View.GONE);
                pb.setOnClickListener(listener);
            }
            
            TextView tv = (TextView) pendingView.findViewById(R.id.txt_val);
            if (tv != null)
            {
                tv.setText(msgNotConnected);
                tv.setOnClickListener(listener);
            }
            
            // Enabled, clickable and focusable so the footer can receive the retry tap.
            pendingView.setEnabled(true);
            pendingView.setClickable(true);
            pendingView.setFocusable(true);
        }
    }
    
    /**
     * Shows the spinner and loading text and turns off clicks, so taps while loading do not send a
     * second request.
     */
    public void setLoadMoreState(View pendingView)
    {
        if (pendingView != null)
        {
            ProgressBar pb = (ProgressBar) pendingView.findViewById(R.id.progress);
            if (pb != null) pb.setVisibility(View.VISIBLE);
            
            TextView tv = (TextView) pendingView.findViewById(R.id.txt_val);
            if (tv != null) tv.setText(msgLoadMore);
            // Clicks are disabled in the loading state, which undoes setNotConnectedState.
            pendingView.setEnabled(false);
            pendingView.setClickable(false);
            pendingView.setFocusable(false);
        }
    }
    
    /*
     *   click events 
     */
  
    
    protected void onShareExternalClick(PublicDataItem item){
        // Opens the chooser with the post text and id.
        UtilsActivity.displayAppChooser(this.mContext, item.getMessage(), item.getPostId());
    }
    
    
    /**
     * Opens the reply screen for the captured post.
     */
    protected void onReplyClick(PublicDataItem item){
        UtilsActivity.openPostReply(this.mContext, item);
    }
    
    /**
     * Confirms the repost unless the user turned confirmation off, then runs the repost in the
     * background. The menu is kept so it can be collapsed when the task ends.
     */
    protected void onRepostClick(final PublicDataItem item, View vOptionsMenu){
        ReplyAll.getTracker().trackEvent(this.mContext, GATracker.GAEvents.REPOST, item.getPostId()+"");
        // Replaced on every repost, so only the latest repost's menu is collapsed.
        repostView = vOptionsMenu;
        // When this preference is true, the dialog is skipped and the repost starts at once.
        boolean dontShow = SharedPrefrencesUtils.getBooleanSharedPreferences(this.mContext, "public_repost_dont_show_dialog");
        // Marks the reposted post as selected.
        mSelectedPostId = Long.parseLong(String.valueOf(item.getPostId()));
        // Show Confirmation Dialog.
        if (!dontShow)
        {
            String title = mContext.getString(2131099980);
            String message = mContext.getString(R.string.msg_are_you_sure_repost) + " " + mGupshupGroupName + " ?";
            String checkText = mContext.getString(R.string.lbl_dont_show_this_message_again);
            // A new dialog each time so the confirm action reposts the post that was clicked.
            mRepostConfirmationDialog = new CustomDialogs(mContext, title, message, checkText, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The confirm button starts the repost and then dismisses the dialog it
                    // belongs to.
                    new RepostAsyncTask().execute(item.getMessage(), item.getPostId()+"");
                    mRepostConfirmationDialog.dismiss();
                }
            }, dontShow);
            mRepostConfirmationDialog.show();
        }
        else
        {
            // Same task as the confirm path, with message and post id as strings.
            new RepostAsyncTask().execute(item.getMessage(), item.getPostId()+"");
        }
    }
    // To Handle Favorite API Operations.
    private class FavoriteAsyncTask extends AsyncTask<Long, Void, Void>
    {
        /**
         * Sends the opposite of the current state: favorite status 1 sends "false", 0 sends
         * "true".
         */
        @Override
        protected Void doInBackground(Long... args) {
            // Arguments are post id first, then the current favorite status.
            long postId = args[0];
            long favStatus = args[1];
            
            String status = "true";
            if (favStatus > 0)
            {
                status = "false";
            }

            // Runs on a worker thread; the result arrives through the FavoriteAPI listener.
            mFavoriteAPI.markFavorite(postId+"", status);
            return null;
        }
    }
    
    /**
     * The view argument is the row's favorite spinner. The current favorite state is read from the
     * provider, not from the bound row, so a change made since the last bind is used.
     */
    protected void onFavoriteClick(PublicDataItem item,View vOptionsMenu){
    	// The cast assumes a ProgressBar; getView passes the row's favorite spinner here.
    	mFavoriteProgressView = (ProgressBar)vOptionsMenu;
    	mFavoriteProgressView.setVisibility(View.VISIBLE);
    	Cursor favCursor = null;
    	try{
    		// Query for the stored favorite flag of this post, sorted and limited to one row.
    		favCursor=mContext.getContentResolver().query(DataProvider.URI_PUBLIC_STREAM,
						new String[]{"is_user_favorite"}, 
						"post_id = ?", 
						new String[]{item.getPostId()+""},
						"post_id LIMIT 1");
				// If no row is found, the item keeps its existing status.
				if(favCursor != null && favCursor.moveToFirst()){
					item.setUserFavoriteStatus(favCursor.getInt(0));
				}
    	}finally
		{
			if (favCursor != null)
				favCursor.close();
		}
    	// Stored before the task starts; the success callback overwrites them with server values
    	// if the response has them.
    	mSelectedPostId = item.getPostId();
    	mSelectedPostIsFavorite = item.getUserFavoriteStatus();
    	// The status is widened to Long so both values fit the task's Long arguments.
    	Long[] params = new Long[]{mSelectedPostId, (long) mSelectedPostIsFavorite};
        new FavoriteAsyncTask().execute(params);
    }
    
    // To Handle Repost API Operations.
    private class RepostAsyncTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Reposts by post id; the message in args[0] is not sent.
         */
        @Override
        protected Void doInBackground(String... args)
        {
            // Blocking call on a worker thread; results arrive through the GupShupPostAPI
            // listener.
            mGupShupPostApi.repostMessage(args[1]);
            return null;
        }

        /**
         * Runs on the main thread after the request call returns, clearing the open options state
         * and collapsing the reposted post's menu.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            // An animation failure is logged and does not stop the task from finishing.
            if (repostView != null){
                try
                {
                    resetOptionsActiveForPostId();
                    toggleOptionsVisibility(repostView, false);}
                catch (Exception ex)
                {
                    Log.e("PublicStreamAdapter", "Options Menu Toggle.", ex);
                }
            }
            super.onPostExecute(result);
        }
    }
    
    
    /**
     * Opens the private share screen for the captured post.
     */
    protected void onSharePrivateClick(PublicDataItem item){
        UtilsActivity.openShare(this.mContext, item);
    }

    
    /**
     * True only during an opening menu animation.
     */
    public boolean isOpeningMenu(){
        return isOpeningMenu;
    }
    /**
     * Runs the shared show or hide animation. isOpeningMenu is tracked only for showing; hiding
     * leaves the flag unchanged.
     */
    public void toggleOptionsVisibility(View v, final boolean show)
    {
        Animations.toggleOptionsVisibility(v, show, new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
                // Set at animation start and cleared at its end, so callers can tell an opening
                // menu is still animating.
                if(show) PublicStreamAdapter.this.isOpeningMenu = true;
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                if(show) PublicStreamAdapter.this.isOpeningMenu = false;
            }
        });
    }

    
    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the adapter, normally the main thread, where toasts can be shown.
     */
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // 0 is repost success; 1 and 2 carry repost and favorite error text under "message".
            switch (msg.what) {
            // The success toast adds the group name read in the constructor.
            case 0:
                Toast.makeText(mContext, mContext.getString(R.string.lbl_repost_success) + " " + mGupshupGroupName, Toast.LENGTH_LONG).show();
            break;
            case 1:
            case 2:
                // Any exception while showing the error toast is caught and dropped.
                try{
                    Toast.makeText(mContext, msg.getData().getString("message"), Toast.LENGTH_LONG).show();
                }catch(Exception e){
                }
            break;
            }
        }
        };
        
        /**
         * Runs on the adapter's construction thread, so spinner visibility is changed there even
         * though API callbacks may come from other threads.
         */
        final Handler favoriteHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // Shows the spinner only if it is not already on screen.
                case EVENT_START_FAVORITE_PROGRESS:
                    if(mFavoriteProgressView !=null && !mFavoriteProgressView.isShown()){
                        mFavoriteProgressView.setVisibility(View.VISIBLE);
                    }
                break;
                // Hides the spinner and clears the reference, so a repeated end event, such as
                // onSuccess then onFinish, only rebinds the list.
                case EVENT_END_FAVORITE_PROGRESS:
                    if(mFavoriteProgressView != null){
                        mFavoriteProgressView.setVisibility(View.GONE);
                        mFavoriteProgressView = null;
                    }
                    // Rebinding redraws the star, showing the favorite state updated in the
                    // database.
                    PublicStreamAdapter.this.notifyDataSetChanged();
                break;
                }
            }
            };


    /**
     * Sets the row that shows the "Older Messages" divider; the new value is used at the next
     * bind.
     */
    public void setDemarcatingPosition(int count)
    {
        demarcaterPosition = count;
    }
    
    
    /**
     * Clears the selection and the divider (0 shows none) and rebinds every visible row.
     */
    public void reset(){
        mSelectedPostId = -1;
        demarcaterPosition =0;
        notifyDataSetChanged();
    }
    
}
