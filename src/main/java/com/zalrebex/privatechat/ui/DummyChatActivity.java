/*
 * Compose screen for starting a new private chat. It builds a title from the chosen contact names,
 * takes the first message, resolves each member to a number and asks PrivateAPI to create a room;
 * on success it opens that room and finishes. Members arrive in the launching intent's
 * "member_list" extra and are copied into a SelectedContactsList. An emoticon popup opens from the
 * emoticon button, and its choice is read back through the static emot_id and isEmoteSelected
 * fields when the popup is dismissed. Emoticon-sync broadcast receivers are registered in onResume
 * and unregistered in onPause.
 */
package com.zalrebex.privatechat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.privatechat.api.APIResponseListener;
import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactsList;
import com.zalrebex.replyall.controls.EmoticonDialog;
import com.zalrebex.replyall.ui.BaseActivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;
import com.zalrebex.replyall.utils.UtilsEmoticons;

import java.util.ArrayList;
import java.util.Map;

public class DummyChatActivity extends BaseActivity implements View.OnClickListener {
	
	private final String GA_TAG = "PvtDummyConversation";
	String mSelectedContactPhone = "";
	String mSendingMsg = "";
	Button mBtnSend, mBtnEmoticons;
	EditText mEditTextMessage;
	TextView mTitleHeader = null;
	private String mConversationType = null;
	/**
	 * Set in onCreate from the contacts provider's "pub_app_view" column, and only when exactly
	 * one member was passed; otherwise it stays 0.
	 */
	private int mIsSMSUser = 0;
	
	boolean isGroup = false;
	Activity mContext;
	/**
	 * Static, so a value set outside this instance is still seen by checkSelectedEmoticons, which
	 * clears emot_id and resets isEmoteSelected after use.
	 */
	public static String emot_id = "";
	public static boolean isEmoteSelected = false;
	EmoticonDialog ed = null;
	/**
	 * Kept current by the global layout listener; the emoticon click hides the keyboard first when
	 * this is true.
	 */
	boolean isKeyboardDisplayed = false;
	
	
	private ArrayList<Contact> mMembers;
	ContactsList selectedContacts;
	PrivateGroupManager pgm;
	protected BroadcastReceiver brstart, brstop;
	/** keep track if the receiver has been registered */
	private boolean receiversRegistered = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext=this;
		// Window features must be requested before setContentView, so this call stays ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_detail_activity);
		
		
		Intent startIntent = getIntent();
        if (startIntent.hasExtra("conversation_type")) mConversationType = startIntent.getStringExtra("conversation_type"); 
		
		mBtnSend=(Button)findViewById(R.id.btnSend);
		mEditTextMessage=(EditText)findViewById(R.id.edtTxtMessage);
		mBtnEmoticons = (Button)findViewById(R.id.btnEmoticons);
		mTitleHeader = (TextView) findViewById(R.id.conv_header);
		
		// Starts disabled; only the text watcher turns it on, once the trimmed text is non-empty.
		mBtnSend.setEnabled(false);
		
		Intent intent = getIntent();
		if(intent!=null){
			if(intent.hasExtra("selected_contact_name")) {
				String s = intent.getStringExtra("selected_contact_name");
				TextView tv = mTitleHeader;
				pgm = new PrivateGroupManager(mContext);
				// The width is converted to density-independent units; for example, 1080 px at
				// density 3 gives 360, which allows a name budget of 360/12 = 30 characters.
				float density = getResources().getDisplayMetrics().density;
				int screenwidth = getWindowManager().getDefaultDisplay().getWidth();
				float viewwidth = screenwidth/density;
				StringBuilder with_str = new StringBuilder();
				String[] names = s.split(", ");
				int othersCount = names.length;
				for(String name : names) {
					// Names are added in order while the running length plus the name plus 5 stays
					// under the budget. The first name that does not fit ends the loop, so shorter
					// names after it are not tried. Example: with a budget of 30, "Alice" gives
					// 0+5+5=10 and "Bob" gives 7+3+5=15, so both fit.
					if(with_str.length() + name.length() + 5 < viewwidth/12.0F)
					{
						with_str.append(name).append(", "); 
						othersCount--;
					}	
					else 
						break;
				}
		
				// Reached when not even the first name fit. Its first 10 characters plus "..." are
				// tried against a second budget, viewwidth/9*0.7, which is 28 for a width of 360.
				if(names.length == othersCount)
				{
					StringBuffer tmpbuf = new StringBuffer();
					tmpbuf.append(names[0].substring(0,10)).append("...");
					if(with_str.length() + tmpbuf.length() + 5  < viewwidth/9.0F*0.7) {
						with_str.append(tmpbuf).append(", "); 
						othersCount--;
					}	
						
				}
				// If any names were left out, " (+n)" is appended and the trailing ", " stays; if
				// every name fit, the trailing ", " is cut off instead.
				if(othersCount > 0) 
					with_str.append(" (+").append(othersCount).append(")");
				else
					with_str.delete(with_str.length()-2, with_str.length());
				s = with_str.toString();
				tv.setText(s);
			}
			else
				mTitleHeader.setText(mContext.getString(R.string.conv_header_new_group));
			
			mSelectedContactPhone = intent.getStringExtra("selected_contact_phone");
			mMembers = intent.getParcelableArrayListExtra("member_list");
			
		}
		
		// Without a "member_list" extra, selectedContacts is never created.
		if(mMembers!=null) {
			
			selectedContacts = new SelectedContactsList();
			
			for (Contact member : mMembers) {
				selectedContacts.add(member);
			}
			
			// The lookup runs only for a one-member chat and reads just the first matching row.
			// Each cursor is closed in finally, even if the query throws.
			if(mMembers.size()==1) {
				Cursor c = null;
				//getting isPpAppUser data for these phone number
				for (Contact member : mMembers) {
					try {
						c = getContentResolver().query(DataProvider.URI_ALL_CONTACTS, new String[] {"pub_app_view"}, "phone = ?", new String[] {member.getPhone()}, null);   
				        if (c!=null && c.moveToFirst()) {
				        	mIsSMSUser = c.getInt(0);
				        }
					} finally {
						if (c != null) c.close();
					}
				}
			}
			Utils.processAddedMembers(
					mContext, selectedContacts, mMembers, "chat");
		}
		
		mBtnSend.setOnClickListener(this);
		mBtnSend.requestFocus();
		mBtnEmoticons.setOnClickListener(this);
		
		mEditTextMessage.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mEditTextMessage.getText().toString().trim().length() > 0) {
					mBtnSend.setEnabled(true);
				} else {
					mBtnSend.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		final View activityRootView = findViewById(R.id.private_msgs_list_layout);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        // Root height minus layout height; a gap over 100 px is treated as the keyboard
		        // being shown. The open popup is then dismissed, because the keyboard covers its
		        // area. When the keyboard hides, the popup is moved back above the emoticon button
		        // at screen width minus 20 and half the screen height.
		        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		        
		        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
		        	isKeyboardDisplayed = true;
		        	if (ed != null && ed.isShowing()) {
		        		ed.dismiss();
		        	}
		        } else {
		        	isKeyboardDisplayed = false;
		        	if (ed != null && ed.isShowing()) {
		        		int[] location = new int[2];
		        		mBtnEmoticons.getLocationOnScreen(location);
		        		// Utils.metrics is read only after populateDisplayMatrics returns
		        		// non-null.
		        		if(Utils.populateDisplayMatrics(mContext)!=null)
		        			ed.update(location[0]-5, location[1]-ed.getHeight(), Utils.metrics.widthPixels-20, Utils.metrics.heightPixels/2);
					}
		        }
		     }
		});
		
	}

	@Override
	protected void onResume() {
		// New receivers are built on every resume, matching onPause, which unregisters them and
		// sets them to null.
		brstart = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Toast.makeText(mContext, R.string.sync_emoticons_start,
						Toast.LENGTH_SHORT).show();
			}
		};
		brstop = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Toast.makeText(mContext, R.string.sync_emoticons_complete,
						Toast.LENGTH_SHORT).show();
				if (ed != null && ed.isShowing()) {
					ed.dismiss();
					// Dismissing runs the dismiss listener, which sets ed to null. The simulated
					// click therefore takes the create branch and builds a fresh popup with the
					// synced emoticons.
					mBtnEmoticons.performClick();
				}
			}
		};

		registerReceiver(brstart, new IntentFilter(
				"com.zalrebex.emoticons.events.update_started"));
		
		registerReceiver(brstop, new IntentFilter(
				"com.zalrebex.emoticons.events.update_complete"));
		receiversRegistered = true;
		super.onResume();
	}
	

	@Override
	protected void onPause() {
		try {
			// The flag prevents a second unregister. If a receiver turns out not to be registered,
			// the IllegalArgumentException is logged rather than thrown.
			if (receiversRegistered) {
				
				if (brstart != null) {
					unregisterReceiver(brstart);
					brstart = null;
				}
				
				if (brstop != null) {
					unregisterReceiver(brstop);
					brstop = null;
				}

				receiversRegistered = false;
			} 
		} catch (IllegalArgumentException ie) {
			Log.e(TAG, "Catched Exception - Broadcast Receiver may not be registered", ie);
		}
		super.onPause();
	}
	
	
	@Override
	public void setupView() {
		
	}


	@Override
	public void onClick(View v) {
		
		if (v.getId() == mBtnSend.getId()) {	
			// The button stays disabled after sending, because only a later text change re-enables
			// it.
			mBtnSend.setEnabled(false);
			mSendingMsg = mEditTextMessage.getText().toString().trim();
			mSendingMsg = UtilsEmoticons.checkSendingMsg(mSendingMsg, mContext);
			UtilsEmoticons.updateRecentEmoticons(mSendingMsg, mContext);
			// checkSendingMsg may change the message; if the result is empty, a toast is shown and
			// no request is made.
			if(mSendingMsg.length() == 0) {
				Utils.showToastLong(mContext, getResources().getString(R.string.chat_empty),false);	
			}
			else {
			startProgress();
			final ArrayList<Contact> selected_members = selectedContacts.getSelectedContacts();
			StringBuilder cn_numbers = new StringBuilder();
			// The contact's cn phone is preferred. If it is null or the literal "null", the number
			// falls back to phone and then simple phone, and that number is looked up in the
			// provider's cn_phone column. A failed lookup leaves the number null, and null numbers
			// are skipped.
			for (Contact c : selected_members) {
				String number = c.getCnPhone();
				if(number == null || number.equalsIgnoreCase("null")) {
					number = c.getPhone();
					if(number == null || number.equalsIgnoreCase("null")) {
						number = c.getSimplePhone();
					}
					String cn_phone = null;
					Cursor cn_c = null;
					try {
						cn_c = mContext.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, new String[] {"cn_phone"}, "phone = ?", new String[] {number}, null);
						if (cn_c != null && cn_c.moveToNext()) {
							cn_phone = cn_c.getString(0);
						}
					} catch (Exception e) {
						Log.e(TAG, "Cursor error in fetching members for new private chat", e);
					} finally {
						if (cn_c != null) cn_c.close();
					}
					number = cn_phone;
				}
				// Duplicates are found by a substring search of the joined list, not by exact
				// comparison with each entry.
				if (number != null && (!cn_numbers.toString().contains(number))) {
					cn_numbers.append(number).append(",");
				}
			}
			String member_list = "";
			if (cn_numbers.length() > 0) {
				// Drops the trailing comma, for example "111,222," becomes "111,222"; with no
				// numbers the list stays empty.
				member_list = cn_numbers.substring(0, cn_numbers.length()-1);
			}
			String room_name = "";
			String owner = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "account_username");
			
			PrivateAPI papi = new PrivateAPI(mContext);
			// More than two selected contacts counts as a group chat for tracking. The field is
			// only ever set to true.
			if (selected_members.size()>2) isGroup = true;
			APIResponseListener apiObj = new APIResponseListener() {
				
				@Override
				public void onConnectionFailure() {
				 endProgress();
				 showNoConnError();
					
				}
				
				@Override
				public void onStart() {
					
					
				}
				
				@Override
				public void onFinish() {
					endProgress();
					
				}
				
				@Override
				public void onSuccess(
						Map<String, Object> successResponse) {
					
					endProgress();							
					// The "success" value is used as the new room id. If the key is absent, only
					// the progress is ended and the screen stays open.
					if (successResponse.containsKey("success")) {
						if(isGroup)
							ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.GROUP_CHAT, TAG);
						else	
							ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.NEW_CHAT, TAG);
						String roomId = successResponse.get("success").toString();
						UtilsActivity.openChatConversation(mContext, roomId, null);
						finish();
					}
				
				}
				
				@Override
				public void onError(Map<String, Object> errorResponse) {
					endProgress();
					if (errorResponse != null) {
						if (errorResponse.containsKey("error")) {
							 Utils.showDialog(mContext, getString(R.string.failed_to_make_chat),
										getString(R.string.failed_add_group_message));  
				        }
					}
					
				}
				
			};
			papi.addObservers(apiObj);
			papi.addRoom(room_name, member_list, owner, mSendingMsg);
			}
		} else if (v.getId() == mBtnEmoticons.getId()) {
			if (ed != null && ed.isShowing()) {
				ed.dismiss();
            } else {
            	// The keyboard is hidden first because the layout listener dismisses any showing
            	// popup while the keyboard is up.
            	if (isKeyboardDisplayed)
            		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
            	
            	LayoutInflater li = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
    			View contentView = li.inflate(R.layout.emoticons_grid_layout, null);
    			if(Utils.populateDisplayMatrics(mContext)!=null) {
    				// A new popup is built on each open. Its dismiss listener inserts the chosen
    				// emoticon and clears ed, so the next click builds a new one.
    				ed = new EmoticonDialog(DummyChatActivity.this, mContext, contentView, 
    					Utils.metrics.widthPixels, Utils.metrics.heightPixels);
    				ed.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							 checkSelectedEmoticons();
							 ed = null;
						}
    				});
    			
    				int[] location = new int[2];
    				v.getLocationOnScreen(location);
    				// The y offset puts the popup's bottom edge at the button's top, and it is
    				// shifted 5 px left.
    				ed.showAtLocation(v, Gravity.NO_GRAVITY, location[0]-5, location[1]-ed.getHeight());
    			}
            
			}
		}

	}
	
	/**
	 * Inserts the chosen emoticon's SMS form plus a space at the cursor, with the cursor clamped
	 * to the text length, then puts the caret at the end. If a selection is flagged but emot_id is
	 * empty, the text is set back unchanged. emot_id is cleared in every case.
	 */
	public void checkSelectedEmoticons() {
		if (isEmoteSelected) {
			int selected = mEditTextMessage.getSelectionStart();
			StringBuilder text = new StringBuilder(mEditTextMessage.getText().toString()); 
			if(selected > text.length()) selected = text.length();//to handle crash
			if (emot_id.length() > 0) {
				text.insert(selected, UtilsEmoticons.getEmoticonsObjects(mContext).get(emot_id).getSmsRep()+" ");
			}
			mSendingMsg = text.toString();
			mEditTextMessage.setText(mSendingMsg);
			mEditTextMessage.setSelection(mEditTextMessage.getText().length());
			isEmoteSelected = false;
		}
		emot_id = "";
	}
	
	
	/**
	 * All hooks are empty, so this list only holds the members handed to Utils.processAddedMembers
	 * and later read by the send handler.
	 */
	final class SelectedContactsList extends ContactsList {
		public void onAdd(Button button, ViewGroup.LayoutParams params) {
		}

		public void onRemove(View child) {}

		public void onRemove() {}

		public void onAdd() {}

		public void onEmpty() {}

	}

	//Back button press
	@Override
	public void onBackPressed() {
		// Back first closes an open emoticon popup; only a press with no popup showing leaves with
		// RESULT_CANCELED.
		if (ed != null && ed.isShowing()) { 
			ed.dismiss();
		} else {
		    setResult(RESULT_CANCELED);
		    finish();
		    super.onBackPressed();
		}
	}
	
	@Override
	public String getCurrentScreen() {
		return GA_TAG;
	}

}
