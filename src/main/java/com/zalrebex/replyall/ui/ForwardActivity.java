/*
 * Lets the user forward a post to a set of chosen recipients; the post id and the group and post
 * details shown come from the launch intent. Each recipient becomes a bubble in a flow layout. It
 * can come from the autocomplete field, from a typed number split off at a space, comma or
 * semicolon, or from a contact picker started for result. The Send button's enabled state follows
 * the selection list's callbacks and the typed text length. Sending goes through UserActionAPI;
 * its listener drives the progress indicator and, on success, hands the response to
 * InviteStatusActivity and closes this screen.
 */
package com.zalrebex.replyall.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.UserActionAPI;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactsList;
import com.zalrebex.replyall.controls.ContactsAutocomplete;
import com.zalrebex.replyall.controls.FlowLayout;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.ArrayList;
import java.util.Map;

public class ForwardActivity extends BaseActivity {


    /**
     * Sent as a decimal string; stays 0 when the intent carries no post_id.
     */
    private long postId;

	private String members = null;
	private String groupName = null;
 	private String groupImageUrl = null;
 	private String postMessage = null;
 	private long postTimestamp = 0;
 	
	private Context mContext;
	private Button mBtnAddMembers;
	private Button mBtnCancel;
	private Button mBtnSend;
	/**
	 * Minimum characters for a typed number: 5, unless the min_phone_length string resource parses
	 * as an integer in onCreate.
	 */
	private int MIN_PHONE_LENGTH = 5;
	private FlowLayout mFlowlayout;
	private TextView mTvTitle;
	private ContactsAutocomplete mContactsSelector;
	
    private ImageView ivGroupPic;
	
    private TextView tvTimestamp;
    private TextView tvGroupName;
    private TextView tvGroupDesc;
    private TextView tvMembers;
    private ImageLoader imageLoader ;
    
	private ContactsList selectedContacts;

	/**
	 * Holds the chosen contacts and mirrors each added or removed bubble in mFlowlayout. Adding
	 * re-enables Send when the list is non-empty, and onEmpty disables it. The no-argument
	 * onRemove does nothing, so removing one of several contacts leaves Send as it was.
	 */
	final class SelectedContactsList extends ContactsList{
		public SelectedContactsList() {
			super();
		}

		@Override
		public final void onRemove() {
		}

		@Override
		public final void onAdd() {
			enableSend(false);
		}

		@Override
		public final void onEmpty() {
			disableSend();
		}

		@Override
		public final void onRemove(View v) {
			mFlowlayout.removeView(v);
		}

		@Override
		public final void onAdd(Button b, ViewGroup.LayoutParams lp) {
			mFlowlayout.addView(b, lp);
		}		
	}
	private UserActionAPI mUserActionAPI = null;

	private final String GA_TAG = "Share";

	@Override
	public final String getCurrentScreen() {
		return GA_TAG;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		try{
			// A resource value that is not an integer only logs and leaves the default of 5 in
			// place.
			MIN_PHONE_LENGTH = Integer.parseInt(getString(R.string.min_phone_length));
		}catch (NumberFormatException ne){
			Log.e(TAG,"Could not load configured valid phone length");
		}
		mContext = this;	
		imageLoader = new ImageLoader(mContext);
		mUserActionAPI = new UserActionAPI(mContext,UserActionAPI.FORWARD);
		
		mUserActionAPI.addObservers(apiResponseListener);
		Intent i = getIntent();
		if(i != null)
		{
			if(i.hasExtra("members"))
			 members = i.getStringExtra("members");
			if(i.hasExtra("group_name"))
				 groupName = i.getStringExtra("group_name");
			if(i.hasExtra("group_image_url"))
				 groupImageUrl = i.getStringExtra("group_image_url");
			 if(i.hasExtra("post_id"))
				 postId = i.getLongExtra("post_id",0);
			if(i.hasExtra("post_message"))
 				 postMessage = i.getStringExtra("post_message");
			if(i.hasExtra("post_time_stamp"))
 				 postTimestamp = i.getLongExtra("post_time_stamp",0);
 		}
		
		setContentView(R.layout.forward_layout);

		// mTvTitle and the other view fields are assigned only in setupView, so they must already
		// be set when this line runs.
		mTvTitle.setText(R.string.forward);
		
		selectedContacts = new SelectedContactsList();

        mContactsSelector.setContactSelectedListener( new ContactsAutocomplete.OnContactSelected() {
			public void contactSelected(final Contact contact) {
				UtilsUI.addBubble(mContext, selectedContacts, contact,"share");
			}
		} );
		
		mContactsSelector.addTextChangedListener(new TextWatcher() {	
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try{
					// With nothing selected yet, Send follows the raw text length; once bubbles
					// exist, only the selection list's callbacks change it.
					if(selectedContacts.size()==0){
						if(s.length() >= MIN_PHONE_LENGTH) {
							enableSend(true);
						}else{
							disableSend();
						}
					}
					String inputNumber = mContactsSelector.getText().toString();
					String validatedNumber = "";
					// The text before the first space, else the first comma, else the first
					// semicolon, becomes the candidate. With none of these the candidate stays
					// empty and fails the length check while MIN_PHONE_LENGTH is above zero, so
					// nothing is added until a separator is typed.
					if(inputNumber.indexOf(" ")>=0){
						validatedNumber = inputNumber.substring(0,inputNumber.indexOf(" "));
					}else if(inputNumber.indexOf(",")>=0){
						validatedNumber = inputNumber.substring(0,inputNumber.indexOf(","));
					}else if(inputNumber.indexOf(";")>=0){
						validatedNumber = inputNumber.substring(0,inputNumber.indexOf(";"));
					}
				
					// Accepts digits alone, or a leading plus followed by digits. The length
					// bounds count the plus, so "+919876543210" has 13 characters and passes.
					if(Utils.isNumeric(validatedNumber) || (validatedNumber.startsWith("+") 
						&& Utils.isNumeric(validatedNumber.replaceFirst("\\+", "")))){
						if(validatedNumber.length()<=15 && validatedNumber.length()>=MIN_PHONE_LENGTH){
							Contact contact = new Contact(validatedNumber);
							contact.setName(validatedNumber);
							contact.setUserType("custom");
							String b = UtilsUI.addBubble(mContext, selectedContacts, contact,"share");
							if(b==null){
								// A null result from addBubble drops the token and its separator:
								// "98765,4321" gives the candidate "98765" and leaves "4321" in
								// the field. Calling setText here fires this watcher again on the
								// remainder.
								mContactsSelector.setText(inputNumber.substring(validatedNumber.length()+1));
							}else{
								// Otherwise the field is cut back to the candidate alone, dropping
								// any text after the separator, with the cursor at its end.
								mContactsSelector.setText(validatedNumber);
								mContactsSelector.setSelection(validatedNumber.length());
							}
							
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		  	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}	
			public void afterTextChanged(Editable s) {}
		});

        mBtnAddMembers.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The field is cleared first and refilled only when the text must stay for
				// correction.
				String buffer = mContactsSelector.getText().toString().trim();
				mContactsSelector.setText("");	
				
				// There are three cases. A long enough entry becomes a custom contact. A shorter
				// non-empty entry is kept and reported in an error dialog. An empty field opens
				// the contact picker, whose result arrives in onActivityResult under request code
				// 123.
				if(buffer.length()>= MIN_PHONE_LENGTH){
					Contact contact = new Contact(buffer);
					contact.setName(buffer);
					contact.setUserType("custom");
					
					String b = UtilsUI.addBubble(mContext, selectedContacts, contact,"share");
					if(b!=null){
						mContactsSelector.setText(buffer);
						mContactsSelector.setSelection(buffer.length());
					}
				}else if(buffer.length()> 0){
        			mContactsSelector.setText(buffer);
    				mContactsSelector.setSelection(buffer.length());      
                    UtilsUI.showErrorDialog(mContext,buffer,"share");
				}else{
					 Intent i = new Intent(mContext,SelectContactActivity.class);
					 i.putExtra("showTabs", false);
					 i.putExtra("whatToDisplay", "allUsers");
		             startActivityForResult(i, 123);
				}
				
			}
		});
        
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String buffer = mContactsSelector.getText().toString().trim();
				mContactsSelector.setText("");
				// A pending typed number is added before sending; if addBubble returns non-null,
				// no request is sent and the text is restored. An empty field sends the current
				// selection directly.
				if(buffer.length()>= MIN_PHONE_LENGTH){
					Contact contact = new Contact(buffer);
					contact.setName(buffer);
					contact.setUserType("custom");
					String b = UtilsUI.addBubble(mContext, selectedContacts, contact,"share");
					
					if(b==null){
						mUserActionAPI.sendRequest(selectedContacts.getSelectedContacts(), ""+postId);
					}else{
						mContactsSelector.setText(buffer);
						mContactsSelector.setSelection(buffer.length());
					}
				}else if(buffer.length()> 0){
        			mContactsSelector.setText(buffer);
    				mContactsSelector.setSelection(buffer.length());      
                    UtilsUI.showErrorDialog(mContext,buffer,"share");
				}else{
					mUserActionAPI.sendRequest(selectedContacts.getSelectedContacts(), ""+postId);
				}
				
			}
		});
		
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
	        	// Stops the progress indicator that the API listener may have started before
	        	// closing.
	        	endProgress();
				finish();	
			}
		});
     // Send starts disabled; onResume then enables it only if contacts are already selected.
     disableSend();
    }

	@Override
	public final void setupView() {
	      mTvTitle = (TextView)findViewById(R.id.upper_bar_tv);
	      mFlowlayout = (FlowLayout)findViewById(R.id.layout_selected_contacts);
	      mBtnSend = (Button)findViewById(R.id.btn_send);
	      mBtnCancel = (Button)findViewById(R.id.btn_cancel);
	      mContactsSelector = (ContactsAutocomplete)findViewById(R.id.multi_auto_tv);
	      mContactsSelector.setForUsers(GupShupContactManager.DISPLAY_USERS.ALL_USERS);
	      mBtnAddMembers = (Button)findViewById(R.id.btn_add_members);
	      ivGroupPic = (ImageView)findViewById(R.id.iv_group_image);
	      tvTimestamp = (TextView) findViewById(R.id.tv_post_timestamp);
	      tvGroupName= (TextView) findViewById(R.id.tv_group_name);
	      tvGroupDesc= (TextView) findViewById(R.id.tv_group_desc);
	      tvMembers = (TextView) findViewById(R.id.tv_members);
	      // The member text is set in onResume, but this view stays hidden.
	      tvMembers.setVisibility(View.GONE);
	}    
	
	 @Override
	protected void onResume()
	{
		 // On each resume, Send is enabled only for a non-empty selection, and the post details
		 // are redrawn from the values read from the intent.
		 enableSend(false);
		 tvMembers.setText(members);
		  tvGroupName.setText(groupName);
		  tvTimestamp.setText(Utils.formatTimeForStream(postTimestamp));
		  tvGroupDesc.setText(postMessage);
		 imageLoader.DisplayImage(groupImageUrl, ivGroupPic);
		 super.onResume();
	}
	 /**
	  * With force set, Send is enabled whatever the selection size; otherwise it needs at least
	  * one contact. This method never disables, so disableSend covers the other direction.
	  */
	 private void enableSend(boolean force){
		if(force || selectedContacts.size() != 0)
			mBtnSend.setEnabled(true);
	}
	
	private void disableSend(){
		mBtnSend.setEnabled(false);
	}		
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
		// Result of the picker started with code 123. A single "member" and a "member_list" may
		// both be present, and both are added. "isFinish" closes this screen as well.
		case 123:
			if(data != null){
				if(data.hasExtra("member")){
					UtilsUI.addBubble(mContext, selectedContacts,  (Contact)data.getParcelableExtra("member"),"share");
					
				}
				
				if(data.hasExtra("member_list")){
					ArrayList<Contact> memberList = data.getParcelableArrayListExtra("member_list");
					Utils.processAddedMembers(mContext, selectedContacts,memberList,"share");
				}
				
				if(data.hasExtra("isFinish")){
					finish();
				}
			}
			break;
		}		
	}
	
	/**
	 * Callbacks from mUserActionAPI, registered in onCreate. Each outcome ends the progress
	 * indicator started in onStart.
	 */
	private APIResponseListener apiResponseListener = new APIResponseListener() {

		@Override
		public void onStart(Map<String, Object> params) {
			startProgress();
		}
		
		@Override
		public void onSuccess(Map<String, Object> params) {
			endProgress();
			ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.SHARE_RESULT, "success");
            CharSequence title = mTvTitle.getText();
            Intent i = new Intent();
     		i.setClass(mContext, InviteStatusActivity.class);
     		// The response map reaches InviteStatusActivity through a static setter rather than
     		// the intent, so it is set before startActivity.
     		InviteStatusActivity.setInviteResult(params);
    		i.putExtra("title", title);
    		i.putExtra("share", 1);
    		startActivity(i);
			 finish();
		}
		
		@Override
		public void onError(Map<String, Object> errors) {
			endProgress();
			ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.SHARE_RESULT, "error");
			// A non-null map without an "error" key shows no dialog; only a null map falls back to
			// the generic error strings.
			if(errors!=null){
				if(errors.containsKey("error")){
					Utils.showDialog(mContext,(String)errors.get("error"),null);
				}
			}else{
				Utils.showDialog(mContext,getString(R.string.error_title),getString(R.string.error_msg));
			}
		}

		@Override
		public void onFinish() {
			endProgress();
		}

		@Override
		public void onConnectionFailure() {
			endProgress();
		
			showNoConnError();
		}
	};

}
