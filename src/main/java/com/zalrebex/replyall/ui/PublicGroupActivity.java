/*
 * Shows one public group as a header (name, followers, owner details, description and join or
 * own-group buttons) above a list of the group's posts read from local storage. onCreate reads the
 * group id, name and membership flag from the launching intent and compares the id with the stored
 * own-group id to decide which buttons to show. It then wires two API helpers: DiscoverAPI for
 * joining and leaving, and JoinedGroupsStreamAPI for fetching posts. Each stream response re-reads
 * the local cursor so the adapter shows the stored rows. onResume refills the header from the
 * stored group, reopens the cursor and requests fresh posts, while onPause closes that cursor and
 * unregisters the image receiver that onResume registers.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.DiscoverAPI;
import com.zalrebex.gupshup.api.JoinedGroupsStreamAPI;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.adapters.ActivityStreamAdapter;
import com.zalrebex.replyall.adapters.PublicStreamAdapter;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.db.PublicDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;
import com.zalrebex.replyall.utils.Animations;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.Map;

/**
 * The activity is its own click, item click, long click and row click listener, and onClick
 * handles both the new-post box and the yes button of the leave dialog, which is built with this
 * activity.
 */
public class PublicGroupActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, PublicStreamAdapter.OnRowClickListener {
    
    private final String TAG = PublicGroupActivity.class.getSimpleName();
    /**
     * Returned by getCurrentScreen; onCreate switches it to ProfileView when the shown group is
     * the user's own.
     */
    private String GA_TAG = "PublicGroupView";
    
    /**
     * Cursor over this group's stored posts; it is replaced in onResume and after load-more and
     * closed in onPause, so every use checks isClosed first.
     */
    Cursor mCursor = null;
    /**
     * mCurrentGroupId is a string from the intent but is parsed as a long wherever it is compared
     * with the stored own-group id.
     */
    String mCurrentGroupId, mCurrentGroupName, mCurrentGroupImageUrl;

    ListView mListView;
    PublicStreamAdapter mPublicStreamAdapter;

    RelativeLayout rl;
    private Button mJoinButton, mJoinedButton, mEditProfileButton, mInviteButton;
    LinearLayout mLinearLayoutMyButtons;
    TextView mGroupName, mGroupOwner, mGroupDescription, mGroupOwnerInfo;
    TextView mSubscribers;
    /**
     * Maximum number of posts read into the cursor; it starts at 15 and grows by each load-more
     * count, e.g. 15 + 10 fetched = 25.
     */
    int listLimit;

    JoinedGroupsStreamAPI mJoinedGroupsStreamAPI = null;

    // User info
    String mGupShupGroupName = null;
    /**
     * Id of the user's own group from shared preferences; each own-group check also requires it to
     * be above 0, so a stored 0 matches nothing.
     */
    private long mGupShupGroupId = 0;
    private boolean mIsMember = false; // false if the user has not joined the
                                       // group

    private int mFirstPostId = -1;
    /**
     * The first row of the initial cursor is kept so a reply started here can carry the group's
     * first post; mFirstPostId stays -1 when no posts are stored.
     */
    private String mFirstPostMsg = null;
    private int mFirstPostReplyCount = 0;
    private int mFirstPostFavCount = 0;
    private int mFirstPostRepostCount = 0;

    ImageView mGroupImageView, mImageViewUserPicView;
    Activity mContext;
    /**
     * Leave confirmation, created only when the Joined button is tapped; the btn_yes_ynd case in
     * onClick dismisses it.
     */
    private CustomDialogs customDialogs;

    // header view
    View groupHeader = null;
    ImageLoader imageLoader;
    GroupDataManager gdm;

     /**
      * Set after registerReceiver in onResume so onPause unregisters only a receiver that was
      * registered.
      */
     private boolean mBroadCastReceiverRegistered = false;
     protected BroadcastReceiver mGroupImageSavedInCache = null;

     DiscoverAPI mDiscoverAPI;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to be called before setContentView, so the title bar is removed
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// remove title bar
        super.onCreate(savedInstanceState);

        setContentView(R.layout.public_group_layout);

         // initialise
        listLimit = 15;
        mContext = PublicGroupActivity.this;
        gdm = new GroupDataManager(mContext);

        mListView = (ListView) findViewById(R.id.listView);
        // The header is inflated with the list as parent but not attached, so it can be added with
        // addHeaderView later; its widgets are looked up inside it rather than in the activity
        // layout.
        groupHeader = getLayoutInflater().inflate(R.layout.nongroup_item, mListView, false);
        mSubscribers = (TextView) groupHeader.findViewById(R.id.tv_subscribers);
        mGroupName = (TextView) groupHeader.findViewById(R.id.groupTitle);
        mGroupOwner = (TextView) groupHeader.findViewById(R.id.groupTopic);
        mGroupOwnerInfo = (TextView) groupHeader.findViewById(R.id.groupOwnerInfo);
        mGroupDescription = (TextView) groupHeader.findViewById(R.id.groupDesc);
        mGroupImageView = (ImageView) groupHeader.findViewById(R.id.groupImage);

        mJoinButton = (Button) groupHeader.findViewById(R.id.join_button);
        mJoinedButton = (Button) groupHeader.findViewById(R.id.joined_button);
        mEditProfileButton = (Button) groupHeader.findViewById(R.id.editProfileButton);
        mInviteButton = (Button) groupHeader.findViewById(R.id.inviteButton);
        mLinearLayoutMyButtons = (LinearLayout) groupHeader.findViewById(R.id.ll_edit_invite);
        
        mImageViewUserPicView = (ImageView) findViewById(R.id.user_profile_image);
        imageLoader = new ImageLoader(getApplicationContext());

        // Own-group name and id from shared preferences decide below whether this screen shows the
        // user's own group.
        mGupShupGroupName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group");
        mGupShupGroupId = SharedPrefrencesUtils.getLongSharedPreferences(mContext, "group_id");

        mJoinedGroupsStreamAPI = new JoinedGroupsStreamAPI(mContext);

        /**
         * Join / leave group api
         */
        mDiscoverAPI = new DiscoverAPI(mContext);
        // Join and leave results arrive here; onStart shows progress and every other callback ends
        // it.
        mDiscoverAPI.addObservers(new APIResponseListener() {

            @Override
            public void onStart(Map<String, Object> extraData) {
                startProgress();
            }

            @Override
            public void onSuccess(Map<String, Object> response) {
                
                endProgress();
                if (response
                        .containsKey("leave_success")) {
                    // After a successful leave, load-more is turned off and the home screen opens
                    // on tab 0 with CLEAR_TOP, then this screen finishes.
                    mPublicStreamAdapter.disableLoadMore();

                    Intent intent = new Intent(mContext, HomeTabActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("active_tab", 0);
                    mContext.startActivity(intent);
                    finish();
                }else if(response.containsKey("success_join")){
                    
                    // A successful join swaps the Join button for the Joined button, whose tap
                    // offers leaving.
                    updateJoinStatus(true);
                }

            }

            @Override
            public void onFinish() {
                endProgress();
            }

            @Override
            public void onError(Map<String, Object> errorMap) {
                endProgress();
                // The two error checks are independent, so a map holding error, error_join and
                // error_join_reason shows two dialogs.
                if (errorMap != null
                        && errorMap.containsKey("error")) {
                    Utils.showDialog(mContext, getString(R.string.err_try_again_later), getString(R.string.btn_ok));
                }
                if (errorMap != null
                        && errorMap.containsKey("error_join")
                        && errorMap.containsKey("error_join_reason")) {
                    Utils.showDialog(mContext, errorMap.get("error_join_reason").toString(), getString(R.string.btn_ok));
                }

            }

            @Override
            public void onConnectionFailure() {
                endProgress();
                showNoConnErrorToast();
            }
            
        });

        // Stream fetch results only re-read local storage; the posts themselves reach the cursor
        // through the database, not through this response map.
        mJoinedGroupsStreamAPI.addObservers(new APIResponseListener() {
            @Override
            public void onStart(Map<String, Object> extraData) {
            }

            @Override
            public void onSuccess(Map<String, Object> response) {
                // If this was triggered by LoadMore then increment the list
                // limit
                if (null != response && response.containsKey("isLoadMore")) {
                    // A load-more response carries publicItemsCount, the number of posts the fetch
                    // stored.
                    if (response.containsKey("publicItemsCount")) {
                        int nPostsFetched = (Integer) response
                                .get("publicItemsCount");
                        if (nPostsFetched != 0 && nPostsFetched > 0) {
                            // Only a positive count widens the window; e.g. listLimit 15 with 10
                            // fetched becomes 25, while a count of 0 leaves it at 15.
                            listLimit += nPostsFetched;
                        }
                        
                        GroupDataManager grpManager = new GroupDataManager(mContext);
                        // The cursor is re-read with the wider limit so new posts appear;
                        // hasMorePosts checks beyond the adapter's last post id and load-more is
                        // turned off when nothing is left.
                        mCursor = grpManager.getGroupStream(mContext, mCurrentGroupId, listLimit);
                        boolean hasMorePosts = grpManager.hasMorePosts(mContext, mCurrentGroupId,
                                mPublicStreamAdapter.getLastPostId());
                        if (!hasMorePosts) {
                            mPublicStreamAdapter.disableLoadMore();
                        }
                        if (mCursor != null && !mCursor.isClosed()) {
                            mPublicStreamAdapter.changeCursor(mCursor);
                        }
                    }
                }
                else {
                    // A response without isLoadMore is a refresh; when the list shows no rows at
                    // all, the load-more row is turned off.
                    if(mListView.getChildCount() == 0)
                     mPublicStreamAdapter.disableLoadMore();
                }

                // Any non-null response requeries the current cursor and hands it to the adapter
                // again, including the cursor the load-more branch just set.
                if (response != null && mCursor != null && !mCursor.isClosed()) {
                    mCursor.requery();
                    mPublicStreamAdapter.changeCursor(mCursor);
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError(Map<String, Object> errorResponse) {
                mPublicStreamAdapter.disableLoadMore();
            }
            @Override
            public void onConnectionFailure() {
                // handle loadmore button
                if ( mListView.getChildCount() > 0){
                    // Only the last visible child can be the load-more row; it is recognised by a
                    // tag stored under R.id.progress and switched to its not-connected look.
                    View v = mListView.getChildAt( mListView.getChildCount() - 1);
                    if (v != null && v.getTag( R.id.progress ) != null)
                        mPublicStreamAdapter.setNotConnectedState( v );
                }
                showNoConnErrorToast();
            }
        });

        // bundle that contains all user input values
        Intent intent = getIntent();

        // Empty defaults cover a launching intent without these extras.
        mCurrentGroupId = "";
        mCurrentGroupName = "";

        if (intent.hasExtra("group_id")) {
            mCurrentGroupId = intent.getStringExtra("group_id");
        }
        if (intent.hasExtra("group_name")) {
            mCurrentGroupName = intent.getStringExtra("group_name");
        }

        if (intent.hasExtra("group_is_subscribed")) {
            // Any positive group_is_subscribed marks membership; without the extra mIsMember keeps
            // its false default.
            if (intent.getIntExtra("group_is_subscribed", 0) > 0)
                mIsMember = true;
            else
                mIsMember = false;
        }



        // check and set sharedprefs group details
        long grpId = 0;
        try {
            // A non-numeric id leaves grpId at 0, which cannot match because the own-group check
            // also requires mGupShupGroupId above 0.
            grpId = Long.parseLong(mCurrentGroupId);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // If this is the user's own group
        if (mGupShupGroupId > 0 && mGupShupGroupId == grpId) {
            // The user's own group shows the edit-profile and invite buttons instead of Join and
            // Joined.
            String textHintStr = getString( R.string.wht_on_ur_mind) + " " + mCurrentGroupName;
            final TextView editText = (TextView) findViewById(R.id.new_post_text_view);
            editText.setHint(textHintStr);
            GA_TAG = "ProfileView";
            mLinearLayoutMyButtons.setVisibility(View.VISIBLE);
            mJoinedButton.setVisibility(View.GONE);
            mJoinButton.setVisibility(View.GONE);
            
            mInviteButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, InviteFriendsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    
                }
            });
            
            mEditProfileButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            

        }
        else {
            // Other groups hide the edit/invite row and show Join or Joined according to the
            // intent's membership flag.
            String textHintStr = getString( R.string.wht_on_ur_mind) + " " + mCurrentGroupName;
            final TextView editText = (TextView) findViewById(R.id.new_post_text_view);
            editText.setHint(textHintStr);
            mLinearLayoutMyButtons.setVisibility(View.GONE);
            GA_TAG = "PublicGroupView";
            updateJoinStatus(mIsMember);
        }

        // set action bar header
        TextView title = (TextView) findViewById(R.id.tv_app_header_title);
        title.setText(mCurrentGroupName);

        // Add public stream
        mCursor = PublicDataManager.getPostsInGroupByGroupId(mContext, mCurrentGroupId, listLimit);
        
        // Load the first post; it is passed on when replying to this group.
        if (mCursor != null && !mCursor.isClosed() && mCursor.moveToFirst()) {
            // Columns are looked up by name, so the stream query has to return post_id, msg,
            // reply_count, favorite_count and repost_count.
            mFirstPostId = mCursor.getInt(mCursor.getColumnIndex("post_id"));
            mFirstPostMsg = mCursor.getString(mCursor.getColumnIndex("msg"));
            mFirstPostReplyCount = mCursor.getInt(mCursor.getColumnIndex("reply_count"));
            mFirstPostFavCount = mCursor.getInt(mCursor.getColumnIndex("favorite_count"));
            mFirstPostRepostCount = mCursor.getInt(mCursor.getColumnIndex("repost_count"));
        }
        
        if (mCursor != null && !mCursor.isClosed()) {
            // The adapter is created only for a usable cursor; otherwise mPublicStreamAdapter
            // stays null and the list gets a null adapter.
            mPublicStreamAdapter = new PublicStreamAdapter(mContext, mCursor, mGenericHandler);
            mPublicStreamAdapter.setOnRowClickListener(this);
            mPublicStreamAdapter.setOnLoadMoreListener(new PublicStreamAdapter.OnLoadMoreListener() {
                @Override
                public void onLoadMore(int offsetMsgId, long cursorPosition) {
                    // The adapter supplies the offset post id and timestamp; the stream observer
                    // above then widens listLimit and re-reads the cursor.
                    mJoinedGroupsStreamAPI.setOffsetMsgId(offsetMsgId);
                    mJoinedGroupsStreamAPI.setTimestamp(cursorPosition);
                    mJoinedGroupsStreamAPI.getGroupStream(
                            mPublicStreamAdapter.getFirstTimestamp(), mCurrentGroupId);
                }
            });

            // Long presses reported by the adapter go through the same toggle as long presses on
            // list items.
            mPublicStreamAdapter.setOnItemLongClickListener(new ActivityStreamAdapter.OnPublicItemLongClickListener() {
                @Override
                public boolean onItemLongClickEvent(View commItem, long postId) {
                    return onItemLongClickTrigger( commItem, postId );
                }

            });

        }
        mListView.setOnItemClickListener(this);
        // The header is added before setAdapter, the order ListView accepts on every platform
        // version.
        mListView.addHeaderView(groupHeader);
        mListView.setAdapter(mPublicStreamAdapter);


        // Hide BG image
        ImageView imgView = (ImageView) findViewById(R.id.image_background_setup);
        imgView.setVisibility(View.GONE);
        rl = (RelativeLayout) findViewById(R.id.newPostContainer);
        rl.setOnClickListener(this);
        findViewById(R.id.new_post_text_view).setOnClickListener(this);

        
        // on join button click op
        if (mJoinButton != null) {
            // This runs after updateJoinStatus, so it replaces the tracking-only listener that
            // updateJoinStatus(false) sets and tapping Join calls joinRoom.
            mJoinButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mDiscoverAPI.joinRoom(mCurrentGroupId, mCurrentGroupName);
                    
                }
            });
        }      
        ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.VIEW_COMMUNITY_VIEW, mCurrentGroupName);

    }

    @Override
    protected void onResume() {
        
        // register receiver for setting user image,                                
        mGroupImageSavedInCache = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {                
                UtilsUI.setProfilePic(mContext, mImageViewUserPicView);

                // The group is read again when its image is cached; a group not stored locally is
                // skipped.
                PublicGroup grp = gdm.getGroup(mCurrentGroupId);
                if (grp != null) {
                    mCurrentGroupImageUrl = grp.getImageUrl();
                    imageLoader.DisplayImage(mCurrentGroupImageUrl, mGroupImageView);
                }
                
            }
        };
        
        // Listens for the GROUP_IMAGE_SAVED_IN_CACHE broadcast action.
        registerReceiver(mGroupImageSavedInCache, new IntentFilter("GROUP_IMAGE_SAVED_IN_CACHE"));          
        mBroadCastReceiverRegistered = true;
        
        // Own-group values are read again on each resume so a preference change made while paused
        // is seen below.
        mGupShupGroupName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group");
        mGupShupGroupId = SharedPrefrencesUtils.getLongSharedPreferences(mContext, "group_id");

        if (mCurrentGroupId == null && mCurrentGroupId.length() == 0
                && !PublicDataManager.isMemberOfGroup(mContext, mCurrentGroupId))
            finish(); // the group is not in the member list

        // onPause closed the previous cursor, so a new one is queried with the current listLimit
        // and swapped into the adapter.
        mCursor = PublicDataManager.getPostsInGroupByGroupId(mContext, mCurrentGroupId, listLimit);
        if (mPublicStreamAdapter != null && mCursor != null) {
            mPublicStreamAdapter.changeCursor(mCursor);
        }

        // the user has changed the group name of the own group on the
        // backend
        try {
            // With a stored own-group id of 123 and this screen showing group "123" under another
            // name, the stored public-stream rows with group_id 123 are renamed; any exception is
            // only logged.
            if (mCurrentGroupId.equalsIgnoreCase( "" + mGupShupGroupId) && !mCurrentGroupName.equalsIgnoreCase( mGupShupGroupName )) {
                ContentValues values = new ContentValues(1);
                values.put( "name", mGupShupGroupName);
                mContext.getContentResolver().update(
                        DataProvider.URI_PUBLIC_STREAM, values, "group_id"
                                + " = ?", new String[] { "" + mGupShupGroupId });

            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception while updating Self Group: "+e.getMessage());
        }
       

        // The header is filled and a refresh requested only when the group is stored locally;
        // otherwise the header keeps what onCreate set.
        PublicGroup grp = new GroupDataManager(mContext).getGroup(mCurrentGroupId);
        if (grp != null) {

            String logText = "current_group_id: " + mCurrentGroupId + " | " + "current_group_name: "
                    + grp.getName() + " | " + "group description :" + grp.getDesc();
            String groupId = mCurrentGroupId;
            GroupDataManager groupDataManager = new GroupDataManager(mContext);
            PublicGroup group = groupDataManager.getGroup(groupId);

            if (group != null) {

                String logText2 = "current_group_id: " + mCurrentGroupId + " | "
                        + "current_group_name: " + group.getName() + " | "
                        + "group description :" + group.getDesc();
                 Log.i(TAG, logText2);
                mCurrentGroupName = group.getName();
                mGroupName.setText(mCurrentGroupName);
                
                int groupSubscribersCount = group.getTotalSubscribers();
                // The follower line follows the count: 0 hides it, 1 shows "1 follower", 3 shows
                // "3 followers".
                if(groupSubscribersCount > 0){
                    
                    if(groupSubscribersCount > 1){
                        mSubscribers.setText(group.getTotalSubscribers()+ " followers");
                    }else{
                        mSubscribers.setText(group.getTotalSubscribers()+ " follower");

                    }
                    
                    mSubscribers.setVisibility(View.VISIBLE);
                    
                }else{
                    mSubscribers.setVisibility(View.GONE);
                }
                
                String groupOwnerName = group.getAdminName();
                // An empty or null owner name hides the owner line.
                if(groupOwnerName != null && groupOwnerName.length() > 0){
                    mGroupOwner.setText(groupOwnerName);
                    
                } else {
                    mGroupOwner.setVisibility(View.GONE);

                }
                
                mCurrentGroupImageUrl = group.getImageUrl();
                String log = "current group image url :" + mCurrentGroupImageUrl;
                imageLoader.DisplayImage(mCurrentGroupImageUrl, mGroupImageView);
                
                StringBuilder groupOwnerInfo = new StringBuilder();
                
                // Age 30, a gender starting with F and location L give "30, F, L"; an age of 0 is
                // left out, and only an upper-case M or F first letter is shown.
                if(group.getAdminAge() > 0){
                    groupOwnerInfo.append(group.getAdminAge()).append(", ");
                }
                if (group.getAdminGender() != null && group.getAdminGender().length() > 0) {
                    char gender = group.getAdminGender().charAt(0);
                    if(gender == 'M' || gender == 'F'){
                        groupOwnerInfo.append(gender);
                    }                    
                }
                if(!TextUtils.isEmpty(group.getAdminLocation()))
                    groupOwnerInfo.append(", ").append(group.getAdminLocation());

                if(groupOwnerInfo.length() > 0){
                    mGroupOwnerInfo.setText(groupOwnerInfo);
                    mGroupOwnerInfo.setVisibility(View.VISIBLE);
                }else{
                    mGroupOwnerInfo.setVisibility(View.GONE);
                }
                
                
                // An empty description hides the description line.
                if (group.getDesc().length() > 0) {
                    mGroupDescription.setVisibility(View.VISIBLE);
                    mGroupDescription.setText(group.getDesc());
                }
                else {
                    mGroupDescription.setVisibility(View.GONE);
                }
                
                // The own group gets the what's-on-your-mind hint with the stored name; other
                // groups get a reply-to hint, since tapping the box there starts a reply (see
                // onClick).
                if(group.getGroupId() == mGupShupGroupId) {
                    String textHintStr = getString(R.string.wht_on_ur_mind) + " " + mGupShupGroupName;
                    final TextView editText = (TextView) findViewById(R.id.new_post_text_view);
                    editText.setHint(textHintStr);
                }

                else {
                    String textHintStr = getString(R.string.reply_to) + " " + group.getName();
                    final TextView editText = (TextView) findViewById(R.id.new_post_text_view);
                    editText.setHint(textHintStr);
                }

                // set action bar header
                TextView title = (TextView) findViewById(R.id.tv_app_header_title);
                title.setText(group.getName());

            }
            
            UtilsUI.setProfilePic(this, mImageViewUserPicView);

            
            // Reset items /load more
            if(mPublicStreamAdapter != null){
                
                // Any timestamp left by onLoadMore is replaced with -1 before the stream is
                // requested from the adapter's first timestamp; the response is handled in the
                // non-load-more branch.
                mJoinedGroupsStreamAPI.setTimestamp(-1L);
                mJoinedGroupsStreamAPI.getGroupStream(
                       mPublicStreamAdapter.getFirstTimestamp(), mCurrentGroupId);
                mPublicStreamAdapter.notifyDataSetChanged();  
                
            }  
        }

                super.onResume();
    }

    @Override
    public void onBackPressed() {

        // if showing options, revert back to previous state, don't actually go back to previous context
        if( mPublicStreamAdapter != null ) {
            long prevOptionsActivePostId = mPublicStreamAdapter.getOptionsActiveForPostId();
            // An id above 0 means a row's options menu is open, e.g. post 42; back closes that
            // menu and stays on this screen.
            if( prevOptionsActivePostId > 0 ) {
                mPublicStreamAdapter.resetOptionsActiveForPostId();
                Animations.hideVisibleOptionsMenu( mListView, mPublicStreamAdapter, prevOptionsActivePostId );
                return;
            }
        }

        // Otherwise the screen finishes with RESULT_CANCELED and a leave extra of "no"; an
        // IllegalStateException from the platform's back handling is logged, not thrown.
        Intent i = new Intent();
        i.putExtra( "leave", "no" );  // dont leave the group
        setResult( RESULT_CANCELED, i );

        finish();
        try {
            super.onBackPressed();
        } catch ( IllegalStateException e ) {
            Log.e(TAG, "ERROR IN super.onBackPressed", e);
        }
    }

    @Override
    protected void onPause() {
        
        // The cursor is closed on every pause and reopened in onResume, and the adapter's active
        // options id is cleared.
        if( mCursor != null && !mCursor.isClosed() ) {
            mCursor.close();
        }

        if(mPublicStreamAdapter != null)
            mPublicStreamAdapter.resetOptionsActiveForPostId();
        
        try{
            // The flag keeps unregisterReceiver from running twice; an IllegalArgumentException
            // from the platform is logged.
            if(mBroadCastReceiverRegistered){
                 if(mGroupImageSavedInCache != null){
                     unregisterReceiver(mGroupImageSavedInCache);
                     mGroupImageSavedInCache = null;
                 }

                mBroadCastReceiverRegistered = false;
            }            
        } catch (IllegalArgumentException ie){
            Log.e(TAG,"Catched Exception - Broadcast Receiver may not be registered", ie);
        }
        super.onPause();
    }


    /**
     * Switches the header between the Joined button (true) and the Join button (false) and sets
     * the tap handler for whichever is shown.
     */
    final void updateJoinStatus(boolean status){

        if(status){
            
            mJoinButton.setVisibility(View.GONE);
            mJoinedButton.setVisibility(View.VISIBLE);
            mJoinedButton.setEnabled(true);
            mJoinedButton.setText(getResources().getString(R.string.joined));
            mJoinedButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.GROUP_UNJOINED, "Community_View , " + mCurrentGroupName);

                    mJoinedButton.setEnabled(false);
                    // The dialog is given this activity; its yes button reaches onClick, which
                    // calls leaveRoom and dismisses it.
                    customDialogs = new CustomDialogs(getResources().getString(R.string.leave_group_dialog_title),getResources().getString(R.string.leave_group_dialog_msg), PublicGroupActivity.this, PublicGroupActivity.this);
                    customDialogs.show();
                    mJoinedButton.setEnabled(true);

                }
            });
            
        } else {
            
            mJoinedButton.setVisibility(View.GONE);
            mJoinButton.setVisibility(View.VISIBLE);
            mJoinButton.setText(getResources().getString(R.string.join_button));
            // This listener only records the join event; in onCreate it is replaced afterwards by
            // the one that calls joinRoom.
            mJoinButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.GROUP_JOINED, "Community_View , "
                            + mCurrentGroupName);
                }
            });



         }
    }
   
    @Override
    public final void setupView() {
        
    }


    /**
     * Returns GA_TAG, ProfileView for the user's own group and PublicGroupView otherwise.
     */
    @Override
    public final String getCurrentScreen() {
        return GA_TAG;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header added with addHeaderView has no data item, so tapping it yields null and
        // returns here.
        Cursor mCursor = (Cursor) parent.getItemAtPosition(position);
        if (mCursor == null || mCursor.isClosed())
            return;

        // Any open options menu is reset before the replies screen opens with the tapped row's
        // group id, group name, post id and image.
        mPublicStreamAdapter.resetOptionsActiveForPostId();
        long groupId = mCursor.getLong(mCursor.getColumnIndex("group_id"));
        long postId = mCursor.getLong(mCursor.getColumnIndex("post_id"));
        String grp = mCursor.getString(mCursor.getColumnIndex("name"));
        String img = mCursor.getString(mCursor.getColumnIndex("image_url"));

        UtilsActivity.openReplies(PublicGroupActivity.this, groupId, grp, postId, img);
       
       }

    @Override
    public boolean onItemLongClick(AdapterView<?> listView, View commItem, int position, long id) {
        // Long press on a list row toggles that post's options menu; a header or closed cursor
        // returns false.
        Cursor mCursor = (Cursor)listView.getItemAtPosition( position );
        if( mCursor == null || mCursor.isClosed() )
            return false;

        return onItemLongClickTrigger( commItem,  mCursor.getLong( mCursor.getColumnIndex("post_id") ));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_yes_ynd: {            
                // The leave dialog's yes button; customDialogs was set when the Joined button was
                // tapped.
                mDiscoverAPI.leaveRoom(mCurrentGroupId);
                customDialogs.dismiss();
               
                break;
            }

        case R.id.new_post_text_view:
        case R.id.newPostContainer: {
            
            // A non-numeric group id leaves grpId at 0, so the own-group branch is not taken.
            long grpId = 0;
            try {
                grpId = Long.parseLong(mCurrentGroupId);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The user's own group opens a new-post form; any other group opens a reply prefilled
            // with the group and its first stored post.
            if (mGupShupGroupId > 0 && mGupShupGroupId == grpId) {
                UtilsActivity.openPostForm( PublicGroupActivity.this );
            } else {

                PublicDataItem pdi = new PublicDataItem();
                pdi.setGrpId(Long.parseLong(mCurrentGroupId));
                pdi.setGroup(mCurrentGroupName);
                pdi.setImage(mCurrentGroupImageUrl);

                // With no stored posts the reply targets post -1 with an empty message.
                if (mFirstPostId < 0) {
                    pdi.setPostId(-1);
                    pdi.setMessage("");
                }

                else {
                    pdi.setPostId(mFirstPostId);
                    pdi.setMessage(mFirstPostMsg);
                    pdi.setReplyCount(mFirstPostReplyCount);
                    pdi.setFavoriteCount(mFirstPostFavCount);
                    pdi.setRepostCount(mFirstPostRepostCount);
                }

                UtilsActivity.openPostReply(PublicGroupActivity.this, pdi);
             }
        
        }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // the group was left, close this screen
        if (requestCode == 0
                && resultCode == 1) {
            finish();
        }

    }
    
    @Override
    public final void onRowClick(long groupId, String groupName, long postId, String imageUrl) {
        // Row taps inside the adapter open replies the same way as list item clicks.
        UtilsActivity.openReplies(this, groupId, groupName, postId, imageUrl);
    }
    
    /**
     * With options open for post 42, a long press on post 57 highlights 57, shows its menu and
     * hides 42's; a second long press on 57 clears its background, resets the active id and hides
     * its menu.
     */
    final boolean onItemLongClickTrigger( View commItem, long postId ) {
        long prevOptionsActivePostId = mPublicStreamAdapter.getOptionsActiveForPostId();

        // get the view that holds the options
        final View vOptionsMenu = commItem.findViewById( R.id.ll_options_menu);

        if( prevOptionsActivePostId != postId ) {
            commItem.setBackgroundResource(R.drawable.livefeeds_card_background_select);
            mPublicStreamAdapter.setOptionsActiveForPostId( postId );
            mPublicStreamAdapter.toggleOptionsVisibility( vOptionsMenu, true );
            Animations.hideVisibleOptionsMenu( mListView, mPublicStreamAdapter, prevOptionsActivePostId );  // hide previously shown animated menu
        } else {
            commItem.setBackgroundColor( getResources().getColor(android.R.color.transparent) );
            mPublicStreamAdapter.resetOptionsActiveForPostId();
            mPublicStreamAdapter.toggleOptionsVisibility( vOptionsMenu, false );
        }

        // The event is tracked and the long press consumed in both cases.
        ReplyAll.getTracker().trackEvent( mContext, GATracker.GAEvents.LONG_TAP, CURRENT_SCREEN);
        return true;
    }

    
}
