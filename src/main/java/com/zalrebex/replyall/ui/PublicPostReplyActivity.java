/*
 * Shows one public group post and lets the user write a reply to it that starts with "@groupname "
 * and is cut to 140 characters. onCreate reads the post and group details from the launching
 * intent, then prefers the stored copy of the post from PublicDataManager and falls back to the
 * intent values when no row is found. A TextWatcher keeps the mention prefix in place and updates
 * the remaining-character counter. Tapping send posts the reply through GupShupPostAPI, and on
 * success the stored reply count of the post is raised by one.
 */
package com.zalrebex.replyall.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.GupShupPostAPI;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.db.PublicDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.PublicMessage;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.Map;

public class PublicPostReplyActivity extends BaseActivity implements View.OnClickListener {
	
	Context mContext;
	Button mBtnSend, mBtnCancel;
	TextView mTextViewMessageCount;
	EditText mEditTextMessage;
	ImageLoader imageLoader;
	String grpId;
	String groupName;
	private String groupImage;
	private ImageView mImageViewUserPic;
	private ImageView mGroupImage;
	private TextView mTVGroupName;
	private TextView mTVMessage;
	private TextView mTVTimeStamp;
	/**
	 * Post id as a decimal string, or null when the intent has no "post_id" extra; null switches
	 * onCreate to the group's first stored post and skips the reply-count update after sending.
	 */
	String postId;
	private String postMsg;
	private final String GA_TAG = "PublicReply";
	private long postTime = 0;
	/**
	 * Reply limit used for the counter and for truncating the message before it is posted.
	 */
	private final int REPLY_MESSAGE_LENGTH = 140;
	/**
	 * Kept in a field so afterTextChanged can detach and reattach this same watcher around its own
	 * setText call.
	 */
	TextWatcher textwatcher = null;
	private Resources mResources = null;
	private int mReplyCount = 0;
	private int mFavoriteCount = 0;
	private int mRepostCount = 0;
	private TextView mTvReplyCountView = null;
	private TextView mTvRepostCountView = null;
	private TextView mTvFavoriteCountView = null;
	private TextView mTvCountSeparator1 = null;
	private TextView mTvCountSeparator2 = null;
	/**
	 * Text of the edit box just before the latest change, captured in beforeTextChanged and used
	 * to undo edits that break the prefix.
	 */
	String oldText = "";
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        Cursor cursor = null;
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.public_post_reply);
        mContext = this;
        mResources = mContext.getResources();
        Intent i = getIntent();
        
        /* Retrieving required parameters from intent */
        if (i.hasExtra("group_id")) 
        {
       	 	// The id arrives as a long and is kept as a string, e.g. 42 becomes "42".
       	 	grpId = "" + i.getLongExtra("group_id", 0);
        }
        
        if (i.hasExtra("group_name")) 
        {
       	 groupName = i.getStringExtra("group_name");
        }
        
        if (i.hasExtra("group_image_url")) 
        {
       	 groupImage = i.getStringExtra("group_image_url");
        }
        
        if (i.hasExtra("post_id")) 
        {
        	postId = "" + i.getLongExtra("post_id", 0);
        }

        if (i.hasExtra("post_message")) 
        {
        	postMsg = i.getStringExtra("post_message");
        }

        if (i.hasExtra("post_time_stamp")) 
        {
        	postTime = i.getLongExtra("post_time_stamp", 0);
        }
        
        if (i.hasExtra("post_reply_count")) 
        {
        	mReplyCount = i.getIntExtra("post_reply_count", 0);
        }
        
        if (i.hasExtra("post_favorite_count")) 
        {
        	mFavoriteCount = i.getIntExtra("post_favorite_count", 0);
        }
        
        if (i.hasExtra("post_repost_count")) 
        {
        	mRepostCount = i.getIntExtra("post_repost_count", 0);
        }
        
        imageLoader = new ImageLoader(mContext);
        mImageViewUserPic = (ImageView) findViewById(R.id.user_profile_pic);
        
        /* Intializing ui components */
        mGroupImage = (ImageView) findViewById(R.id.group_icon);
        mTVGroupName = (TextView) findViewById(R.id.group_name);
        mTVMessage = (TextView) findViewById(R.id.public_post_message);
        mTVTimeStamp = (TextView) findViewById(R.id.post_timestamp);
        mBtnSend = (Button) findViewById(R.id.send_btn);
        mBtnCancel = (Button) findViewById(R.id.cancel_btn);
        mTextViewMessageCount = (TextView) findViewById(R.id.ba_message_counter);
        mEditTextMessage = (EditText) findViewById(R.id.edtext_message);
        mTvReplyCountView = (TextView) findViewById(R.id.textReplyCountSep);
        mTvRepostCountView = (TextView) findViewById(R.id.textRepostCountSep);
        mTvFavoriteCountView = (TextView) findViewById(R.id.textFavoriteCountSep);
        mTvCountSeparator1 = (TextView) findViewById(R.id.separator1);
        mTvCountSeparator2 = (TextView) findViewById(R.id.separator2);
        
        mTvCountSeparator1.setVisibility(View.GONE);
        mTvCountSeparator2.setVisibility(View.GONE);
        
        /* Removing view from public group reply layout which are not required here */
        findViewById(R.id.group_like_button).setVisibility(View.GONE);
        findViewById(R.id.repost_button).setVisibility(View.GONE);
        findViewById(R.id.participant_count).setVisibility(View.GONE);
        
        mBtnSend.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        
        // With a post id the post is looked up directly; otherwise the first post stored for the
        // group is shown.
        if (postId != null) 
        {
        	try
        	{
	        	cursor = PublicDataManager.getPost(mContext, postId);
	        	if (cursor != null && cursor.moveToFirst())
	        	{
	        		// Stored values win over the intent extras, including the three counts read
	        		// below.
	        		mTVMessage.setText(cursor.getString(cursor.getColumnIndex("msg")));
	        		imageLoader.DisplayImage(cursor.getString(cursor.getColumnIndex("image_url")), mGroupImage);
	        		// The stored time stamp is a string and is parsed to a long before formatting.
	        		mTVTimeStamp.setText(Utils.formatTimeForStream(Long.parseLong(cursor.getString(cursor.getColumnIndex("time_stamp")))));
	        		mReplyCount = cursor.getInt(cursor.getColumnIndex("reply_count"));
	        		mFavoriteCount = cursor.getInt(cursor.getColumnIndex("favorite_count"));
	        		mRepostCount = cursor.getInt(cursor.getColumnIndex("repost_count"));
	        	}
	        	else
	        	{
	        		// No stored row: show the message, image and time passed in the intent; the
	        		// counts keep their intent values.
	        		mTVMessage.setText(postMsg);
	        		imageLoader.DisplayImage(groupImage, mGroupImage);
	        		mTVTimeStamp.setText(Utils.formatTimeForStream(postTime));
	        	}
        	}
        	finally
        	{
	        	// The cursor is closed in finally so it is released even if reading a column
	        	// throws.
	        	if (cursor != null)
	        	{
	        		cursor.close();
	        	}
        	}
        }
        else
        {
        	try
        	{
	        	// The limit of 1 asks only for a single post of the group.
	        	cursor = PublicDataManager.getPostsInGroupByGroupId(mContext, grpId, 1);
	        	if (cursor != null && cursor.moveToFirst())
	        	{
	        		mTVMessage.setText(cursor.getString(cursor.getColumnIndex("msg")));
	        		imageLoader.DisplayImage(cursor.getString(cursor.getColumnIndex("image_url")), mGroupImage);
	        		mTVTimeStamp.setText(Utils.formatTimeForStream(Long.parseLong(cursor.getString(cursor.getColumnIndex("time_stamp")))));
	        	
	        		mReplyCount = cursor.getInt(cursor.getColumnIndex("reply_count"));
	        		mFavoriteCount = cursor.getInt(cursor.getColumnIndex("favorite_count"));
	        		mRepostCount = cursor.getInt(cursor.getColumnIndex("repost_count"));	
	        	}
	        	else
	        	{
	        		mTVMessage.setText(postMsg);
	        		imageLoader.DisplayImage(groupImage, mGroupImage);
	        		mTVTimeStamp.setText(Utils.formatTimeForStream(postTime));
	        	}
        	}
        	finally
        	{
	        	if (cursor != null)
	        	{
	        		cursor.close();
	        	}
        	}
        }
        
        // Each count label below is shown only when its count is above zero, and each separator
        // only when a label before it is visible. For example reply 3, favorite 0, repost 2 shows
        // the reply and repost labels with separator2 between them and hides separator1.
        mTVGroupName.setText(groupName);
        
        /* Reply count show */
        if (mReplyCount > 0)
        {
        	// The number is joined directly to the localized suffix string, e.g. 3 and the reply
        	// suffix.
        	mTvReplyCountView.setText( mReplyCount + mResources.getString(R.string.layout_public_group_reply_count_text) );
        	mTvReplyCountView.setVisibility(View.VISIBLE);
        }
        else
        {
        	mTvReplyCountView.setVisibility(View.GONE);
        }
        
        /* Favorite count show */
        if( mFavoriteCount > 0)
        {
        	mTvFavoriteCountView.setText( mFavoriteCount + mResources.getString(R.string.layout_public_group_favorite_count_text));
        	mTvFavoriteCountView.setVisibility(View.VISIBLE);
        	
        	if (mReplyCount > 0)
        	{
        		mTvCountSeparator1.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		mTvCountSeparator1.setVisibility(View.GONE);
        	}
        }
        else
        {
        	mTvFavoriteCountView.setVisibility(View.GONE);
        	mTvCountSeparator1.setVisibility(View.GONE);
        }
        
        /* Repost count show */
        if( mRepostCount > 0)
        {
        	mTvRepostCountView.setText( mRepostCount + mResources.getString(R.string.layout_public_group_repost_count_text));
        	mTvRepostCountView.setVisibility(View.VISIBLE);
        	
        	// Separator2 sits before the repost label, so it needs either of the two earlier
        	// labels to be visible.
        	if ( (mReplyCount > 0) || (mFavoriteCount > 0))
        	{
        		mTvCountSeparator2.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		mTvCountSeparator2.setVisibility(View.GONE);
        	}
        }
        else
        {
        	mTvRepostCountView.setVisibility(View.GONE);
        	mTvCountSeparator2.setVisibility(View.GONE);
        }
        
        /* manually adding '@groupname' in edit text box and if it removed intentionally 
         * then manually appending '@groupname' text otherwise normal work and and will not allow to delete/change cursor from fixed '@groupname'.
         * and cursor will take at end 
         */
        final String prevText = "@" + groupName + " ";
        textwatcher = new TextWatcher() {
            // Length of the fixed prefix; for a group named "abc" the prefix "@abc " gives 5.
            int size = prevText.length(); // set old text length

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String temp = s.toString();
					// Deleting into the prefix resets the box to the bare prefix.
					if (s.length() < size) {
						mEditTextMessage.setText(prevText, TextView.BufferType.SPANNABLE);
					}
					// A longer text that no longer contains the prefix, such as typing inside it,
					// is reverted to the text from before the change.
					if (s.length() > size && !temp.contains(prevText)) {
						mEditTextMessage.setText(oldText, TextView.BufferType.SPANNABLE);
					}


					int msgCount;
                    String text = s.toString();
                    
                    // Send is enabled once the trimmed text is longer than the prefix, i.e. some
                    // reply text follows it; with "@abc hi" the length is 7, above 5.
                    if (text != null && text.trim().length() > prevText.length()) {
						mBtnSend.setEnabled(true);
					}
                    // The counter shows characters left, e.g. 140 - 7 = 133 for "@abc hi"; above
                    // 140 it keeps its last value.
                    if (text.length() <= REPLY_MESSAGE_LENGTH) {
						msgCount = REPLY_MESSAGE_LENGTH - text.length();
                    	mTextViewMessageCount.setText("" + msgCount);
                    }
				} catch (StackOverflowError e) {
					// setText from inside the watcher re-enters it; ignore a runaway recursion
				}
			}

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Snapshot used by both other callbacks to restore the previous text.
				oldText = s.toString();
			}

            public final void afterTextChanged(Editable s) {
                String temp = s.toString();
				if (temp.length() > 0) {
					// Any text not starting with '@' is rolled back.
					char key = temp.charAt(0);
					char validKey = prevText.charAt(0);
					if (validKey != key && textwatcher != null) {
						// The watcher is removed first so the restoring setText does not re-enter
						// these callbacks.
						mEditTextMessage.removeTextChangedListener(textwatcher);
						mEditTextMessage.setText(oldText, TextView.BufferType.SPANNABLE);
						mEditTextMessage.addTextChangedListener(textwatcher);
					}
				}
			}
        };
        
        // The watcher is attached before the prefix is set, so the counter is filled in by this
        // first setText; the prefix equals size, so no reset occurs.
        mEditTextMessage.addTextChangedListener(textwatcher);
         mEditTextMessage.setText("@" + groupName + " ", TextView.BufferType.SPANNABLE);
         // Puts the cursor after the prefix so typing starts there.
         mEditTextMessage.setSelection(prevText.length());
         TextView tvHeader = (TextView) findViewById(R.id.header_area_title);
        tvHeader.setText(mContext.getString(R.string.compose_ReplyALL));
    }
    
	@Override
	protected void onResume() {
		/* Setting user profile pic on header */
		UtilsUI.setProfilePic(this, mImageViewUserPic);

		// The profile picture is set before the base class resume runs.
		super.onResume();
	}
		@Override
		public final void setupView() {
		}
	
		@Override
		public final String getCurrentScreen() {
			// Returns the fixed tag "PublicReply" as this screen's name.
			return GA_TAG;
		}
	
		@Override
	public void onClick(View v) 
	{
		if (v.getId() == mBtnSend.getId())
		{
			String message = mEditTextMessage.getText().toString().trim();
			// The box trimmed down to just "@groupname" means no reply text was written, so
			// nothing is sent.
			if (message.contentEquals("@" + groupName))
			{
				Utils.showToastLong(mContext, getResources().getString(R.string.plz_compose_valid_msg), false);
			}
				else
				{
					/* Truncate reply msg to 140 characters */
					if(message.length() > REPLY_MESSAGE_LENGTH)
						message = message.substring(0, REPLY_MESSAGE_LENGTH);
					
					// The API reports back through the observer below; mGenericHandler comes from
					// the base activity.
					GupShupPostAPI obj = new GupShupPostAPI(PublicPostReplyActivity.this, mGenericHandler);
					obj.addObservers(new APIResponseListener() {
						@Override
						public void onStart(Map<String, Object> data) 
						{
						}
			
						@Override
						public void onSuccess(Map<String, Object> items)
						{
							// Only a known post id can have its stored reply count updated.
							if (postId != null) 
	            			{
								Cursor cursor = null;
	            				try
	            				{
		    		        		
		            				cursor = PublicDataManager.getPost(mContext, postId);
		            				
		            				// The group is looked up so the updated post is saved along
		            				// with its group.
		            				GroupDataManager gDataManager = new GroupDataManager(mContext);
		            				PublicGroup pg = gDataManager.getGroup(grpId);
		            				if (cursor != null && cursor.moveToFirst())
		            				{
			            	        	
				    		        	int replyCount = cursor.getInt(cursor.getColumnIndex("reply_count"));
				    		        	PublicMessage pm = new PublicMessage();
				    		        	// Only the reply count and id are set on the message,
				    		        	// raising the stored count by one, e.g. 4 becomes 5.
				    		        	pm.setReplyCount(replyCount + 1);
				    		        	
				    		        	pm.setMessageId(Integer.valueOf(postId));
				    		        	PublicDataManager.insertOrUpdatePublicPost(mContext, pm, pg);
				    		        	// The first cursor is closed before the variable is reused
				    		        	// so it is not left open; finally closes the second.
				    		        	cursor.close();
				    		        	cursor = PublicDataManager.getPost(mContext, postId);
				    		        	if (cursor != null && cursor.moveToFirst())
				    		        	{
				    		        		int idx = cursor.getInt(cursor.getColumnIndex("reply_count"));
				    		        }//end--if (cursor != null && cursor.moveToFirst())
	            				}//end--if (cursor != null && cursor.moveToFirst())
	            				}
	            				finally
	            				{
	            					if (cursor != null)
	            					{
	            						cursor.close();
	            					}
	            				}
	            			}//end--if (postId != null) 
						}
			
						@Override
						public void onError(Map<String, Object> errors) 
						{
							// A dialog is shown only when the error map carries an "error" key;
							// other errors pass silently.
							if(errors != null && errors.containsKey("error"))
							{
								Utils.showDialog(mContext, getString(R.string.not_a_valid_number_pls_enter_valid_number), getString(R.string.ok));
							}
						}
			
						@Override
						public void onFinish() 
						{
						}
			
						@Override
						public void onConnectionFailure() 
						{
							// Connection failures are reported by the base activity's
							// no-connection message.
							showNoConnError();
						}
					});
					// The message passed here is already trimmed and at most 140 characters.
					obj.postReply(postId, message);
				}
		}
		else if (v.getId() == mBtnCancel.getId())
		{
			// Cancel closes the screen without sending anything.
			finish();
		}
	}
	
	
}
