/*
 * Lets the user create or edit a public group's profile together with its admin's details. On
 * start it reads the stored group name and id from shared preferences and looks the group up in
 * the local database. If both are present it runs in edit mode, prefilled from that group;
 * otherwise it runs in create mode, prefilled from values saved in preferences. Text watchers and
 * focus handling keep four flags that validateInput turns into the Done button's enabled state,
 * and leaving the group-name field runs a server availability check whose callback updates one of
 * those flags. Done validates the input, compares it with the values loaded at start, and sends a
 * create or update request whose callback closes the screen, opening Discover first when in the
 * registration flow.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.gupshup.api.CallbacksFactory;
import com.zalrebex.gupshup.api.DiscoverAPI;
import com.zalrebex.gupshup.api.ProfileAPI;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.controls.CustomDatePickerDialog;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.obj.Profile;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.utils.CapturePhoto;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;
import com.zalrebex.replyall.utils.UtilsUI;

import java.io.File;
import java.util.Calendar;

/**
 * Acts as the click and focus listener for its own views and for the gender and date dialogs it
 * opens, so onClick tells every source apart by view id.
 */
public class ProfileActivity extends BaseActivity implements OnClickListener, OnFocusChangeListener{
	
	
	LinearLayout mLlGroupNameLayout = null;
	LinearLayout mLlNameLayout = null;
	
	LinearLayout mLlEmailLayout = null;
	private LinearLayout mLlPhoneLayout = null;
	private TextView mTvTitleView = null;
	TextView mTvAboutLengthView = null;
	TextView mTvGenderView = null;
	TextView mTvDoBView = null;
	private TextView mTvUserPhoneView = null;
	private TextView mTvUserCountryView = null;
	EditText mEtNameView = null;
	EditText mEtGroupNameView = null;
	EditText mEtEmailView = null;
	EditText mEtAboutView = null;
	private Button mBtnDone = null;
	private Button mBtnCancel = null;
	private ImageView mIvProfilePic = null;

	/**
	 * Holds the cropped bitmap from onActivityResult request 2. It is sent as the profile image on
	 * save and stays null when no picture was picked.
	 */
	private Bitmap mBmProfilePic = null;
	
	/**
	 * Indexed by Calendar.MONTH, which counts from 0, so index 2 gives "Mar" and a date formats as
	 * "5 Mar, 1990".
	 */
	public static final String[] MONTHS = {
		    "Jan", "Feb", "Mar", "Apr", "May",
		    "Jun", "Jul", "Aug", "Sep", "Oct",
		    "Nov", "Dec"};
	
	
	/**
	 * The values loaded at start act as the baseline for the change checks in onClick. A baseline
	 * left null makes its field count as unchanged.
	 */
	private String mUserName = null;
	private String mUserAbout = null;
	private String mUserEmail = null;
	private String mUserGender = null;

	private String mUserImageUrl = null;
	
	/**
	 * Holds the currently chosen birth date in milliseconds, with the value -2208988800000 meaning
	 * none chosen. mDob is the loaded value compared against it on Done. In create mode mDob stays
	 * 0 while this field starts at the sentinel, so the two always differ there.
	 */
	private long mDobTimeStamp = 0;
	private long mDob = 0;
	
	/**
	 * Set by onActivityResult and counted as a change on Done.
	 */
	private boolean mHasPicChanged = false;


	/**
	 * Each time the user opens the date picker or the gender dialog, a new one is created and
	 * stored in these fields. Its OK button calls back into onClick, which reads the latest
	 * instance. mCustomDialogs is the separate progress dialog handled by showDialog and
	 * dismissDialog.
	 */
	private CustomDatePickerDialog diaDatePicker = null;
	private CustomDialogs customDialogs = null;
	CustomDialogs mCustomDialogs = null;
	Activity mContext = null;
	private ImageLoader mImageLoader = null;
	private GroupDataManager mGroupDataManager = null;
	LayoutInflater mLayoutInflater = null;
	String TAG = "ProfileActivity";
	String GA_TAG = "RegCreateProfile";

	/**
	 * True when no matching local group and stored name were found, so the screen creates rather
	 * than updates.
	 */
	boolean mIsCreate = false;

	/**
	 * Checked only when Done is pressed: "abcd" (4 characters) is rejected and "abcde" passes the
	 * length test.
	 */
	private final int MIN_LENGTH_GROUP_NAME = 5;
	
	//checking if group name is available 
	ProfileAPI mProfileAPIforCheck = null;
	DiscoverAPI mDiscoverAPI = null;
	/**
	 * Kept separate from mProfileAPIforCheck so that save results and availability results reach
	 * different observers.
	 */
	private ProfileAPI mProfileAPI = null;

	
	
	private CapturePhoto mCapturePhoto = null;
	/**
	 * The stored group name, which serves both to choose the mode and as the baseline for
	 * detecting a renamed group.
	 */
	private String mGupShupGroupName = null;
	private long mGupshupGroupId = 0;
	
	private PublicGroup mPublicGroup = null;
	
	
    private TextWatcher mGroupNameTextWatcher = null;
    private TextWatcher mNameTextWatcher = null;
    private TextWatcher mAboutTextWatcher = null;
    private TextWatcher mEmailTextWatcher = null;

	/**
	 * validateInput enables Done only when the name and group-name flags are true, mIsNotAvailable
	 * is false and an email is present.
	 */
	boolean mHasGroupName = false;
	boolean mHasName = false;
	boolean mIsNotAvailable = false;
	boolean mHasEmail = false;
	
	/**
	 * Read from the "registration_flow" intent extra. When true, a successful save or a cancel
	 * opens Discover before finishing.
	 */
	boolean isResgistrationFlow = false;
	

	/**
	 * On create activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        // A window feature must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        mContext = this;
        
        
		// Unless the stored step is already 3, the step is written as "4", stored as a string.
		int currentStep = SharedPrefrencesUtils.getIntSharedPreferences(mContext, "reg_flow_step" );
		if(currentStep != 3){
		    SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "reg_flow_step", "4" );
		}
		
		
		mDiscoverAPI = new DiscoverAPI(mContext);
		mProfileAPI = new ProfileAPI(mContext);
		mProfileAPIforCheck = new ProfileAPI(mContext);
		mImageLoader = new ImageLoader(mContext);

		mGupShupGroupName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group");
		mGroupDataManager = new GroupDataManager(mContext);
		
		mGupshupGroupId = SharedPrefrencesUtils.getLongSharedPreferences(mContext, "group_id");
		
		// The numeric id is turned into a string key for the local lookup. A null result sends the
		// screen into create mode below.
		mPublicGroup = mGroupDataManager.getGroup(mGupshupGroupId + "");
		
		
		
		
		// Edit mode needs both a local group and a non-empty stored name. For example, a stored
		// name with no matching group row still gives create mode. The view fields used here must
		// already have been bound by setupView.
		if(mPublicGroup!=null && mGupShupGroupName!=null && mGupShupGroupName.length()>0 ){
			TAG = "EditProfile";
			GA_TAG = "EditProfile";
			mIsCreate = false;
			mTvTitleView.setText(getString(R.string.ttl_edit_profile));
			mBtnDone.setText(R.string.save_profile);
			mBtnCancel.setVisibility(View.VISIBLE);
			mLlPhoneLayout.setVisibility(View.VISIBLE);
			ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.PROFILE_SCREEN_SHOWN, "Edit");

		}else{ 
			TAG = "CreateProfile";
			GA_TAG = "RegCreateProfile";
			mIsCreate = true;
			mTvTitleView.setText(getString(R.string.ttl_create_profile));
			mBtnDone.setText(R.string.profile_done);
			mBtnCancel.setVisibility(View.GONE);
			mLlPhoneLayout.setVisibility(View.GONE);
			ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.PROFILE_SCREEN_SHOWN, "Create");
		}

		mLayoutInflater = getLayoutInflater();
		
        mCapturePhoto = new CapturePhoto(mContext);

    	Intent intent = getIntent();
    	if(intent!=null){
    		// The flag is read only when the extra exists. In create mode it also hides Cancel and
    		// centres the Done label.
    		if(intent.hasExtra("registration_flow")){
    			isResgistrationFlow = intent.getBooleanExtra("registration_flow", false);
    			if(isResgistrationFlow){

        			if(mIsCreate){
        				mBtnCancel.setVisibility(View.GONE);
        			}
    				mBtnDone.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    			}
    		}
    	}
    	
		mProfileAPI.addObservers(new CallbacksFactory.ProfileCallbacks() {
			
			@Override
			public void onProfileUpdated(int responseCode, String failureReason) {
				Log.i(TAG, "onProfileUpdated    responseCode: " + responseCode + "  failureReason: " + failureReason);
				dismissDialog();
				// A response code of 0 counts as success and closes the screen. Any other code
				// shows a toast and leaves the form open so the user can retry.
				if(responseCode==0){
					if(isResgistrationFlow){
						//next is Discover
						UtilsActivity.openDiscover(mContext);  
					}
					finish();
					
				}else{
					dismissDialog();
					Utils.showToastLong(mContext, getString(R.string.profile_failed_to_create), false);
				}
			}
			
			@Override
			public void onProfileCreated(int responseCode, String failureReason) {
				Log.i(TAG, "onProfileCreated    responseCode: " + responseCode + "  failureReason: " + failureReason);
				dismissDialog();
				if(responseCode==0){
					if(isResgistrationFlow){
						//next is Discover
						UtilsActivity.openDiscover(mContext);  
					}
					finish();
					
				}else{
					dismissDialog();
					Utils.showToastLong(mContext, getString(R.string.profile_failed_to_create), false);
				}
			}
			
		});
		
		// This observer receives only availability-check results. Code 209004 marks the name as
		// taken, which disables Done through validateInput. Any other non-zero code clears that
		// mark, and 0 leaves the flags as they are.
		mProfileAPIforCheck.addObservers(new CallbacksFactory.ProfileCallbacks() {
			
			@Override
			public void onProfileUpdated(int responseCode, String failureReason) {
				
			}
			
			@Override
			public void onProfileCreated(int responseCode, String failureReason) {
				Log.i(TAG, "onProfileCreated    responseCode: " + responseCode + "  failureReason: " + failureReason);
				dismissDialog();
				if(responseCode==0){
					
				}else if(responseCode == 209004){

					mIsNotAvailable = true;
					setError(mEtGroupNameView);
					UtilsUI.addValidationView(mContext, mLayoutInflater, mLlGroupNameLayout, getString(R.string.reg_group_not_available), false);
					validateInput();
					
				}else{

					mIsNotAvailable = false;
					UtilsUI.removeValidation(mLlGroupNameLayout);
					setNoError(mEtGroupNameView);
					validateInput();
				}
			}
			
		});
		
		
        // Tests only whether the group name is empty. Length and character rules are checked on
        // Done.
        mGroupNameTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            	if(mEtGroupNameView.getText().length()>0 ){
            		mHasGroupName = true;
					UtilsUI.removeValidation(mLlGroupNameLayout);
					setNoError(mEtGroupNameView);
            	}else{
            		mHasGroupName = false;
					UtilsUI.addValidationView(mContext, mLayoutInflater, mLlGroupNameLayout, getString(R.string.reg_must_add_group), true);
					setError(mEtGroupNameView);
            	}
                validateInput();
            }
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	
            }
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }
        };
    	mEtGroupNameView.addTextChangedListener(mGroupNameTextWatcher);
    	
        mNameTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            	// An empty name clears mHasName and shows the "name required" hint under the name
            	// layout.
            	if(mEtNameView.getText().length()>0 ){
            		mHasName = true;
					UtilsUI.removeValidation(mLlNameLayout);
					setNoError(mEtNameView);
            	}else{
            		mHasName = false;
					setError(mEtNameView);
					UtilsUI.addValidationView(mContext, mLayoutInflater, mLlNameLayout, getString(R.string.reg_name_req), true);
            	}
                validateInput();
            }
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }
        };
    	mEtNameView.addTextChangedListener(mNameTextWatcher);
    	
        mAboutTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            
            }
            // The counter shows how many of the 140 allowed characters remain, so 100 typed
            // characters display 40.
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	int lenth = s.length();
            	if(lenth<=140){
            		mTvAboutLengthView.setText( (140-lenth)+"");
            	}else{
        			// When input goes past 140 characters, the text is cut to its first 140 and
        			// the cursor is moved to the end. That setText runs this watcher again with
        			// 140 characters, which sets the counter to 0.
        			customDialogs = new CustomDialogs("Edit Group Description", "Please limit your group description to 140 characters.", mContext);
        			customDialogs.show();
                	//Using s.subSequence and get text and set cursor	
            		mEtAboutView.setText(s.subSequence(0, 140));
                	mEtAboutView.setSelection(mEtAboutView.getText().toString().length());
            		mTvAboutLengthView.setText( (140-mEtAboutView.getText().toString().length())+"");
            		
            	}
            	
            }
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            	
            }
        };
        mEtAboutView.addTextChangedListener(mAboutTextWatcher);
        
        // Tracks only whether an email is present. Its format is checked on Done.
        mEmailTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            	if(mEtEmailView.getText().length()>0 ){
                	mHasEmail = true;
            	}else{
                	mHasEmail = false;
            	}
                validateInput();

            }
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }
        };
   	mEtEmailView.addTextChangedListener(mEmailTextWatcher);
   	mEtNameView.setOnFocusChangeListener(this);
   	mEtGroupNameView.setOnFocusChangeListener(this);

		
		// Done stays disabled until validateInput, or the edit-mode prefill below, enables it.
		mBtnDone.setEnabled(false);
		mBtnDone.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mIvProfilePic.setOnClickListener(this);

		RelativeLayout rlGender = (RelativeLayout) findViewById(R.id.rlGp_Gender); 
		rlGender.setOnClickListener(this);
		
		RelativeLayout rlDob = (RelativeLayout) findViewById(R.id.rlGp_Dob); 
		rlDob.setOnClickListener(this);

		
		// Starts as the "no date" sentinel, which is checked again before formatting and before
		// sending.
		mDobTimeStamp = Long.parseLong("-2208988800000");
		mTvDoBView.setText("");
		
		// These preference values are the email and gender baselines in both modes.
		mUserEmail = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "user_profile_email");
		mUserGender = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "user_profile_gender");
		//Check if group is edit or create
		//then, prefill from gup db
		
		if(!mIsCreate){
			if(mPublicGroup!=null){
				
				// The watchers are already attached, so each prefill setText also updates the
				// flags and validation views.
				mEtGroupNameView.setText(mGupShupGroupName);
				
				mUserAbout = mPublicGroup.getDesc();
				mEtAboutView.setText(mUserAbout);
				// mUserAbout keeps the full description. If it is longer than 140 characters, the
				// field holds a truncated copy, so Done sees the description as changed.
				int len = mUserAbout.length();
            	if(len<=140){
            		mTvAboutLengthView.setText( (140-len)+"");
            	}else{
            		//limit the characters
        			customDialogs = new CustomDialogs("Edit Group Description", "Please limit your group description to 140 characters.", mContext);
        			customDialogs.show();
        			
            		mEtAboutView.setText(mUserAbout.subSequence(0, 140));
                	mEtAboutView.setSelection(mEtAboutView.getText().toString().length());
            		mTvAboutLengthView.setText( (140-mEtAboutView.getText().toString().length()+""));
            		
            	}
				
				mUserImageUrl = mPublicGroup.getImageUrl();
				mImageLoader.DisplayImage(mUserImageUrl, mIvProfilePic);
				
				mUserName = mPublicGroup.getAdminName();
				mEtNameView.setText(mUserName);
				
				String userPhoneNumber = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "account_username");
				String countryName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "country_name");
				String countryCode = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "country_code");
				// The phone number is shown with a leading "+", and the country name is followed
				// by a comma.
				mTvUserPhoneView.setText("+"+userPhoneNumber);
				mTvUserCountryView.setText(countryName+",");
				
				// Only the first character of the admin gender is used: 'M' maps to male, 'F' to
				// female, and anything else gives an empty string. This value is used only when
				// preferences hold no gender.
				String gender = "";
				if(mPublicGroup.getAdminGender()!=null && mPublicGroup.getAdminGender().length() > 0){
					char genderChar = mPublicGroup.getAdminGender().charAt(0);
					if(genderChar == 'M'){
						gender = getString(R.string.male);
					}else if(genderChar == 'F'){
						gender = getString(R.string.female);
					}
				}
				
				if(mUserGender == null || TextUtils.isEmpty(mUserGender)){
	                mUserGender = gender;
				}
				mTvGenderView.setText(mUserGender);
				
				mEtEmailView.setText(mUserEmail);

				mDob = mPublicGroup.getAdminBirthTime();
				mDobTimeStamp = mDob;
				// A date is formatted in the device's default time zone. For example, a timestamp
				// falling on 5 March 1990 gives month index 2 and the text "5 Mar, 1990".
				if(mDobTimeStamp != Long.parseLong("-2208988800000")){
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(mDobTimeStamp);
					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH);
					int day = c.get(Calendar.DAY_OF_MONTH);
					mTvDoBView.setText(new StringBuilder().append(day).append(" ").append(MONTHS[month]).append(", ").append(year));
				}else{
					mTvDoBView.setText("");
				}
				
				if(mEtGroupNameView.getText().toString().trim().length()>0){
					mHasGroupName = true;
				}
				if(mEtNameView.getText().toString().trim().length()>0){
					mHasName = true;
				}
				// Done is enabled here from the two names alone. Later watcher events apply all
				// four flags through validateInput.
				if(mEtGroupNameView.getText().toString().trim().length()>0 && mEtNameView.getText().toString().trim().length()>0){
					mBtnDone.setEnabled(true);
				}else{
					mBtnDone.setEnabled(false);
				}
				if(mEtEmailView.getText().toString().trim().length()>0 ){
					mHasEmail = true;
				}
				
                
				UtilsUI.setProfilePic(mContext, mIvProfilePic);

			}


		}else{
			//Creating public group here with admin, case
			//prepop from local data coming from registration
			String gup_group_name = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group");
			// Create mode prefills from the preference keys that onBackPressed writes. The date of
			// birth comes back only as display text, so mDobTimeStamp stays at the sentinel.
			mEtGroupNameView.setText(gup_group_name);

			String gup_user_name = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "user_profile_name");
			mEtNameView.setText(gup_user_name);
			String gup_user_email = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "user_profile_email");
			mEtEmailView.setText(gup_user_email);
			String gup_user_about = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "user_profile_about");
			mEtAboutView.setText(gup_user_about);
			String gup_user_gender = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "user_profile_gender");
			mTvGenderView.setText(gup_user_gender);
			String gup_user_dob = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "user_profile_dob");
			mTvDoBView.setText(gup_user_dob);

		}
	}
	

	
	/**
	 * Binds every view field used by onCreate and the handlers, and starts with Done disabled.
	 */
	@Override
	public final void setupView(){
		mTvTitleView = (TextView) findViewById(R.id.tvGp_Title);
		
		mLlGroupNameLayout = (LinearLayout) findViewById(R.id.llGp_Name_Helper);
		mLlNameLayout = (LinearLayout) findViewById(R.id.llGp_Group_Name_Helper);
		
		mLlEmailLayout = (LinearLayout) findViewById(R.id.llGp_Email_Helper);
		
		mLlPhoneLayout = (LinearLayout) findViewById(R.id.llGp_Phone);
		mEtGroupNameView = (EditText) findViewById(R.id.etGp_Group_Name);
		mEtNameView = (EditText) findViewById(R.id.etGp_Name);
		mEtEmailView = (EditText) findViewById(R.id.etGp_Email);
		mEtAboutView = (EditText) findViewById(R.id.etGp_About_Value);
		mIvProfilePic = (ImageView) findViewById(R.id.ivGp_Profile_Pic);
		mBtnCancel = (Button) findViewById(R.id.btnGp_Cancel);
		mBtnDone  = (Button) findViewById(R.id.btnGp_Done);
		mBtnDone.setEnabled(false);

		mTvGenderView  = (TextView) findViewById(R.id.tvGp_Gender);
		mTvDoBView  = (TextView) findViewById(R.id.tvGp_Dob);
		mTvAboutLengthView  = (TextView) findViewById(R.id.tvGp_About_Length);
		mTvUserPhoneView  = (TextView) findViewById(R.id.tvGp_Phone);
		mTvUserCountryView  = (TextView) findViewById(R.id.tvGp_Country);
	}
	
	
    /**
     * Request 1 carries a picked image URI to crop, request 2 returns the cropped bitmap under
     * "data", and request 8 crops the URI already held by mCapturePhoto.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	this.mHasPicChanged = true;
    	
        // Cancelled or failed results stop here, before data is read.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 1:
                // image returned as a URI, crop it
                Uri selectedImageUri = data.getData();
                if(selectedImageUri!=null){
                    mCapturePhoto.imageCaptureUri = selectedImageUri;
                    mCapturePhoto.doCrop();
                }
                break;
            case 2:
                Bundle extras = data.getExtras();
                if(extras != null){
                    Bitmap photo = extras.getParcelable("data");
                    
                    if(photo!=null){
                    	mBmProfilePic = photo;
                    	mIvProfilePic.setImageBitmap(mBmProfilePic); // display the returned cropped image
        			}
                }

                // remove the temporary capture file
                try {
                    // The temporary capture file is deleted after cropping. Any failure here is
                    // ignored, so a missing URI does not stop the flow.
                    File file = new File(mCapturePhoto.imageCaptureUri.getPath());
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                }
                break;
            case 8:
                mCapturePhoto.doCrop();
                break;
            default:
                break;
        }

        }
    
	
	@Override
	public final String getCurrentScreen() {
		// Returns "EditProfile" or "RegCreateProfile", as chosen in onCreate.
		return GA_TAG;
	}
	
	
	@Override
	public void onClick(View v) {
	// buttonOk and btnOk belong to the date picker and the gender dialog, which were given this
	// activity as their listener.
	if(v.getId()==R.id.buttonOk) {
			if(diaDatePicker!=null){
				mTvDoBView.setText(diaDatePicker.getDate_selected());
				// Both the display text and the milliseconds are taken, because the milliseconds
				// drive the change check and the saved date of birth.
				mDobTimeStamp = diaDatePicker.getDate_selected_inMillis();
			}
		}  else if(v.getId()==R.id.btnOk) {
				if(customDialogs!=null){
					mTvGenderView.setText(customDialogs.getUserInput());
				}
		}  else if(v.getId()==R.id.rlGp_Gender) {
			// The gender dialog opens with the currently shown gender preselected.
			customDialogs = new CustomDialogs(mContext, "Select Gender", this, mTvGenderView.getText().toString());
			customDialogs.show();

		} else if(v.getId()==R.id.rlGp_Dob) {
			diaDatePicker = new CustomDatePickerDialog(mContext, mDobTimeStamp, this);
			diaDatePicker.show();

		}  else if(v.getId()==R.id.btnGp_Cancel) {
			// Cancel is visible only in edit mode, so only the edit case is tracked here.
			if(!mIsCreate){
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.PROFILE_SCREEN_CANCEL, "Edit");
				//Edit case, send to discover if it is registration flow
				if(isResgistrationFlow){
					UtilsActivity.openDiscover(mContext);  
				}		
			}
			finish();
			//registration case, do not move
		}  else if(v.getId()==R.id.ivGp_Profile_Pic) {
			mCapturePhoto.showOptions();
		}  else if(v.getId()==R.id.btnGp_Done) {
			if(mIsCreate){
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.PROFILE_SCREEN_SAVE, "Create");
			}else{
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.PROFILE_SCREEN_SAVE, "Edit");
			}
			
			String charLength_Length_txt = this.mContext.getString(R.string.incorrext_display_name);
			String charLength_Length_email = this.mContext.getString(R.string.incorrext_email);
            
		    //input display name in the Registration screen
		    String pass = mEtGroupNameView.getText().toString().trim();
		    pass = pass.trim();
		    // The group name must be trimmed, at least MIN_LENGTH_GROUP_NAME long, start with a
		    // letter, and pass Utils.verifyAlphaNumericUnderscore. For example, "1team" fails on
		    // its first character and "team" fails on length.
		    if(pass.length()>= MIN_LENGTH_GROUP_NAME && Character.isLetter(pass.charAt(0)) && Utils.verifyAlphaNumericUnderscore(pass) ){
		    	
		    }else{
		    	setError(mEtGroupNameView);
				UtilsUI.addValidationView(mContext, mLayoutInflater, mLlGroupNameLayout, getString(R.string.reg_must_add_group), true);
		    	Utils.showToastLong(mContext, charLength_Length_txt, false);
	            dismissDialog();
	            return;
			}
		    
		    //input email ID in the Registration screen
		    pass = mEtEmailView.getText().toString().trim();
		    pass = pass.trim();
		    
            // An empty or invalid email stops the save here and marks the email field as an error.
            if(pass!=null && !TextUtils.isEmpty(pass) && Utils.isValidEmailAddress(pass)){
            	
            }else{
            	Utils.showToastLong(mContext, charLength_Length_email, false);
            	setError(mEtEmailView);
            	return;
            }
		    
			// Collects a label naming each changed field for the analytics event, for example
			// "Group_Name: x Email: y ".
			StringBuffer buffer = new StringBuffer();
			
			boolean groupNameChanged = false;
			
			String str_gup_group_name = mEtGroupNameView.getText().toString().trim();
			
			// Each comparison needs a non-null baseline. When the baseline is null, that field
			// never counts as changed.
			if(str_gup_group_name != null && mGupShupGroupName!=null && str_gup_group_name.compareTo(mGupShupGroupName)!=0){
				groupNameChanged = true;
				buffer.append("Group_Name: " + str_gup_group_name + " ");
			}
			
			boolean userNameChanged = false;
			if(mUserName!=null && mEtNameView != null && mEtNameView.getText().toString().trim().compareTo(mUserName)!=0){
				userNameChanged = true;
				buffer.append("Real_Name: " + mEtNameView.getText().toString().trim() + " ");
			}
			
			boolean genderChanged = false;
			if(mTvGenderView!=null && mUserGender!=null && mTvGenderView.getText().toString().trim().compareTo(mUserGender)!=0){
				genderChanged = true;
				buffer.append("Gender: " + mTvGenderView.getText().toString().trim()+ " ");
			}
			
			boolean emailChanged = false;
			if(mEtEmailView!=null && mUserEmail!=null && mEtEmailView.getText().toString().trim().compareTo(mUserEmail)!=0){
				emailChanged = true;
				buffer.append("Email: " + mEtEmailView.getText().toString().trim()+ " ");
			}
			
			boolean aboutChanged = false;
			if(mEtAboutView!=null && mUserAbout!=null && mEtAboutView.getText().toString().trim().compareTo(mUserAbout)!=0){
				aboutChanged = true;
				buffer.append("About: " + mEtAboutView.getText().toString().trim()+ " ");
			}

			boolean dobChanged = false;
			if(mDobTimeStamp!=mDob){
				dobChanged = true;
				buffer.append("DOB: " + mDobTimeStamp+ " ");
			}
			if(mHasPicChanged){
				buffer.append("Pic_Changed ");
			}
			boolean hasProfileChanged = false;
			// When nothing changed, the screen finishes, and the branch below still opens Discover
			// during the registration flow.
			if(groupNameChanged || userNameChanged || genderChanged || emailChanged || aboutChanged ||dobChanged || mHasPicChanged ){
				hasProfileChanged = true;
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.PROFILE_CHANGED, buffer.toString());
			}else{
				//Nothing changed
				finish();
			}

			if(hasProfileChanged){

				Profile profile = new Profile();
				profile.setGroupName(str_gup_group_name);
				profile.setName(mEtNameView.getText().toString().trim());
				profile.setAbout(mEtAboutView.getText().toString().trim());
				profile.setImage(mBmProfilePic);

				// The date of birth is sent only when one was chosen, and gender only when it is
				// non-empty.
				if(mDobTimeStamp != Long.parseLong("-2208988800000")){
					profile.setDob(mDobTimeStamp + "");
				}
				if(!TextUtils.isEmpty(mTvGenderView.getText().toString())){
					profile.setGender("" + mTvGenderView.getText().toString().trim());
				}
				
				// pass now holds the trimmed email, which is sent only if it contains both "@" and
				// ".".
				if(pass!=null && !TextUtils.isEmpty(pass)&& pass.contains("@") && pass.contains(".")){
					profile.setEmail(pass);
				}
				
				
				// The result comes back through the observer registered on mProfileAPI in
				// onCreate.
				if(mIsCreate){
					mProfileAPI.createProfile(profile);
				}else{
					
					mProfileAPI.updateProfile(profile);
				}
				
			}else{
				if(isResgistrationFlow){
					UtilsActivity.openDiscover(mContext);  
				}		
			}
		}
		

	}



	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(v.getId()==R.id.etGp_Group_Name){
			// Leaving the group-name field with text in it starts an availability check. In edit
			// mode, an unchanged name skips the call and clears the "taken" mark.
			if(!hasFocus){
				//focus out 
				if(mHasGroupName){
					
					boolean makeCall = true;
					if(!mIsCreate){
						if(mEtGroupNameView.getText().toString().trim().compareTo(mGupShupGroupName)==0){
							mIsNotAvailable = false;
							makeCall = false;						
						}
					}
					
					if(makeCall ){
						Profile profile = new Profile();
						profile.setGroupName(mEtGroupNameView.getText().toString().trim());
						
						// The outcome arrives in the mProfileAPIforCheck observer, which updates
						// mIsNotAvailable.
						mProfileAPIforCheck.checkAvailabilityAndCreate(profile, false);
					}
				}else{
					if(mEtGroupNameView.getText().length()>0 ){
						setError(mEtGroupNameView);
						UtilsUI.addValidationView(mContext, mLayoutInflater, mLlGroupNameLayout, getString(R.string.reg_must_add_group), true);
					}
				}
				validateInput();
			}

		}else if(v.getId()==R.id.etGp_Name){
			// On leaving the name field, a non-empty name refreshes the validation view from
			// mHasName, which the name watcher keeps up to date.
			if(!hasFocus){
				//focus out 
				if(mEtNameView.getText().length()>0 ){
					if(mHasName){
						UtilsUI.removeValidation(mLlNameLayout);
						setNoError(mEtNameView);
					}else{
						UtilsUI.addValidationView(mContext, mLayoutInflater, mLlNameLayout, getString(R.string.reg_name_req), true);
						setError(mEtNameView);
					}
				}
				
			}

		}
	}


    /**
     * Restores the normal edit-text background, taken from the current theme attribute.
     */
    final void setNoError(EditText et){
    	Drawable drwNormal = UtilsUI.getBackgroundDrawable(mContext, R.attr.HoloEdittext_Bg);
    	et.setBackgroundDrawable(drwNormal);
    }
    
    /**
     * Swaps in the error background from the theme so that the field stands out.
     */
    final void setError(EditText et){
     	Drawable drwError = UtilsUI.getBackgroundDrawable(mContext, R.attr.HoloEdittext_Bg_Error);
    	et.setBackgroundDrawable(drwError);
    }
    
    final void validateInput() {
    	// For example, if both names are filled and available but the email is empty, Done stays
    	// disabled.
    	if(mHasGroupName && mHasName && !mIsNotAvailable  && mHasEmail) mBtnDone.setEnabled(true); else mBtnDone.setEnabled(false);
    	
    }

	@Override
	protected void onResume() {
		super.onResume();
	}
    
    

	/**
	 * Show the shared dialog, creating it on first use
	 */
	final void showDialog() {

		try{
			// The dialog is built once, with string resources looked up by numeric id, and reused
			// after that. Exceptions are swallowed so a failed show does not crash the screen.
			if(mCustomDialogs==null) mCustomDialogs = new CustomDialogs(getString(2131099995), getString(2131099995), this, false);
			if(!mCustomDialogs.isShowing()) mCustomDialogs.show();
		}catch(Exception e){
			
		}
	
	}

	/**
	 * Stop dialog
	 */
	final void dismissDialog() {

		try{
			// Closes the dialog only if it is showing, and ignores errors, so the lifecycle
			// methods and the callbacks can call this at any time.
			if(mCustomDialogs!=null && mCustomDialogs.isShowing()) mCustomDialogs.dismiss();
		}catch(Exception e){
			
		}
	
	}
    @Override
  	public void onBackPressed() {
      	dismissDialog();
      	
      	//Registration case only
			if(mIsCreate){
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "group", mEtGroupNameView.getText().toString() );
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "user_profile_name", mEtNameView.getText().toString());
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "user_profile_email", mEtEmailView.getText().toString());
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "user_profile_about", mEtAboutView.getText().toString() );
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "user_profile_gender", mTvGenderView.getText().toString());
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "user_profile_dob", mTvDoBView.getText().toString());
		    }
      	finish();
      	super.onBackPressed();
  	}

  	@Override
  	protected void onDestroy() {
  		// The progress dialog is closed whenever the screen is destroyed, so it does not outlive
  		// the activity window.
  		dismissDialog();
  		super.onDestroy();
  	}

    @Override
    protected void onPause() {
    	// The progress dialog is also closed on pause, so it does not stay attached while the
    	// activity is in the background.
    	dismissDialog();
    	super.onPause();
    }
    
}
