/*
 * Shows one phone contact's name, number, number type and photo, along with the group tied to that
 * number, and offers invite, private chat, join/leave group and add-to-phonebook actions. onCreate
 * picks one of three input paths from the launching intent: a Contact parcel, a bare phone string,
 * or neither. It seeds the shared state fields from a locally built SyncedPhone and then lays out
 * either the app-user or the SMS-user panel. ContactDetailsAsyncTask then asks ContactDetailsAPI
 * for fresh details, re-reads the contacts provider row into the same fields and re-runs the
 * layout through updateContactInfoUI. Join and leave requests go through DiscoverAPI, whose
 * listener swaps the Join/Joined buttons and updates the local contacts database.
 */
package com.zalrebex.replyall.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.api.ContactDetailsAPI;
import com.zalrebex.gupshup.api.DiscoverAPI;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.gupshup.sync.gson.SyncedPhone;
import com.zalrebex.privatechat.api.APIResponseListener;
import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.privatechat.ui.ChatActivity;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UserImageLoader;
import com.zalrebex.replyall.utils.UserPhone;
import com.zalrebex.replyall.utils.Utils;

import java.util.Map;

public class ContactInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Column name used as the LIKE target when the Say Hello click looks up a full number in the
     * contacts provider.
     */
    private static final String CONTACT_ID = "cn_phone";
    private static final String TAG = "ContactInfoActivity";
    private String mErrorNoConnection = "";
    private String mTitleErrorNoConnection = "";
    /**
     * When true at onPostExecute, the task drops the wait dialog and shows the retry error instead
     * of refreshing; nothing in this class sets it to true, and dismissDialog clears it whenever
     * it closes a showing dialog.
     */
    public static boolean sStopCustomDialog = false;
    Context mContext = null;
    private Contact mContact = null;
    private SyncedPhone mSyncedPhone = null;
    private ContactDetailsAPI mContactDetailsAPI = null;
    private DiscoverAPI mDiscoverAPI = null;
    private ContactDetailsAsyncTask mContactDetailsAsyncTask = null;
    /**
     * These three flags are filled either by fillUpSyncedPhoneData or by the provider row in the
     * async task, and they decide which panel and buttons the setup methods show.
     */
    boolean mIsPubAppUser = false;
    boolean mIsP2PUser = false;
    boolean mIsFollowingOwner = false;
    /**
     * The contact's number in the same dash-free form as mCurrentUserPhoneFormatted; equality with
     * it marks the signed-in user's own entry. The layout methods call equals on it, so it must be
     * non-null before they run.
     */
    String mCnPhone = null;
    String mGupshupGroupName = null;
    String mGupshupGroupImageUrl = null;
    String mGupshupGroupDesc = null;
    String mContactPhoneNumber = null;
    private String mRealName = null;
    private String mAddedContact = null;
    /**
     * The signed-in user's own group id from preferences; when it equals the contact's group id,
     * both join buttons are hidden in setupForAppUser.
     */
    private String mGupShupGroupId = null;
    private final String GA_TAG = "ContactInfo";
    /**
     * onPostExecute reads this cursor by position, so the order fixes the indices: 0 to 2 are
     * flags, 3 is cn_phone, and 5 to 8 are the group name, id, description and image URL.
     */
    static final String[] CONTACT_PROJECTION = {"pub_app_view", "pri_ptp_view", "is_following_user", "cn_phone", "type", "group_name", "group_id", "description", "group_image_url"};
    /**
     * Stays -1 until a SyncedPhone or provider row supplies it; join and leave requests are sent
     * only when it is above zero.
     */
    long mGpspGroupId = -1;
    long mContactPhoneId = -1;
    /**
     * Set only after the phonebook insert returns OK and the local DB update succeeds; for unknown
     * contacts it switches the add-to-contacts row for the Say Hello button.
     */
    private boolean mIsContactAdded = false;
    private String mCurrentUserPhone = null;
    private String mCurrentUserPhoneFormatted = null;
    /**
     * The signed-in user's own group name; it fills the follower text and, when empty, keeps the
     * invite-to-group button hidden. It is separate from mGupshupGroupName, which is the contact's
     * group.
     */
    private String mGupShupGroupName = "";
    /**
     * True when the number is not backed by a phonebook entry; it switches the async refresh to a
     * lookup by cn_phone or phone and changes checkVisibilityOfSayHello.
     */
    boolean mUnknownContact = false;
    /**
     * Defaults to true; only a false value from hasContactData makes onCreate show the blocking
     * wait dialog.
     */
    private boolean mHasData = true;
    private TextView mTvHeaderView = null;
    TextView mTvContactNameView = null;
    private TextView mTvContactNoView = null;
    private TextView mTvNoTypeView = null;
    private TextView mTvGoupNameView = null;
    private TextView mTvGroupDescView = null;
    private TextView mTvIsMemberView = null;
    private Button mBtnInviteGroupView = null;
    private Button mBtnInviteAppView = null;
    private Button mBtnSayHelloView = null;
    Button mBtnJoinView = null;
    Button mBtnJoinedView = null;
    private Button mBtnAddToContactsView = null;
    private LinearLayout mLinearLayoutNotAppUser = null;
    private LinearLayout mLinearLayoutAppUser = null;
    private LinearLayout mLinearLayoutAppUserInvite = null;
    private LinearLayout mLinearLayoutNotInPhonebook = null;
    private RelativeLayout mRelativeLayoutAppInfo = null;
    private ImageView mIvContactView = null;
    private ImageView mIvGroupImageView = null;
    private UserImageLoader mUserImageLoader = null;
    private ImageLoader mImageLoader = null;
    private CustomDialogs mDialog = null;
    private CustomDialogs mCustomDialogs = null;
    private View mSeparator = null;
    GupShupContactManager mGupShupContactManager = null;

    @Override
    public final void setupView() {
        // onCreate uses these view fields straight after setContentView, so they must be bound
        // before that point; a missing id leaves the matching field null.
        this.mIvContactView = (ImageView) findViewById(R.id.iv_contact);
        this.mIvGroupImageView = (ImageView) findViewById(R.id.iv_group_bg);
        this.mTvContactNameView = (TextView) findViewById(R.id.tv_contact_name);
        this.mTvContactNoView = (TextView) findViewById(R.id.tv_contact_number);
        this.mTvNoTypeView = (TextView) findViewById(R.id.tv_number_type);
        this.mTvGoupNameView = (TextView) findViewById(R.id.tv_group_name);
        this.mTvGroupDescView = (TextView) findViewById(R.id.tv_group_status);
        this.mTvIsMemberView = (TextView) findViewById(R.id.tv_is_member);
        this.mTvHeaderView = (TextView) findViewById(R.id.header_text);
        this.mBtnInviteGroupView = (Button) findViewById(R.id.btn_invite_group);
        this.mBtnInviteAppView = (Button) findViewById(R.id.btn_invite_to_app);
        this.mBtnSayHelloView = (Button) findViewById(R.id.btn_say_hello);
        this.mBtnJoinView = (Button) findViewById(R.id.btn_join_group);
        this.mBtnJoinedView = (Button) findViewById(R.id.btn_joined_group);
        this.mBtnAddToContactsView = (Button) findViewById(R.id.btn_add_to_contacts);
        this.mLinearLayoutNotAppUser = (LinearLayout) findViewById(R.id.ll_not_app_user);
        this.mLinearLayoutAppUser = (LinearLayout) findViewById(R.id.ll_app_user);
        this.mLinearLayoutAppUserInvite = (LinearLayout) findViewById(R.id.ll_app_user_invite);
        this.mLinearLayoutNotInPhonebook = (LinearLayout) findViewById(R.id.ll_not_in_phone_book);
        this.mRelativeLayoutAppInfo = (RelativeLayout) findViewById(R.id.rl_app_user_info);
        this.mSeparator = findViewById(R.id.seperator_line_two);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature value 1 is Window.FEATURE_NO_TITLE, and Android requires window features to be
        // requested before setContentView.
        requestWindowFeature(1);
        setContentView(R.layout.act_contactinfo);
        this.mContext = this;
        this.mContactDetailsAPI = new ContactDetailsAPI(this.mContext);
        this.mDiscoverAPI = new DiscoverAPI(this.mContext);
        // An AsyncTask instance can be executed only once; this one is run near the end of
        // onCreate.
        this.mContactDetailsAsyncTask = new ContactDetailsAsyncTask();
        this.mImageLoader = new ImageLoader(this.mContext);
        this.mGupShupContactManager = new GupShupContactManager(this.mContext);
        this.mErrorNoConnection = getString(R.string.es0_error_retry);
        this.mTitleErrorNoConnection = getString(R.string.ts0_error_retry);
        this.mCurrentUserPhone = SharedPrefrencesUtils.getStringSharedPreferences(this.mContext, "account_username");
        // Dashes are removed so the value compares with cn_phone values; for example
        // "91-9876543210" becomes "919876543210".
        this.mCurrentUserPhoneFormatted = this.mCurrentUserPhone.replace("-", "");
        this.mGupShupGroupName = SharedPrefrencesUtils.getStringSharedPreferences(this.mContext, "group");
        this.mGupShupGroupId = SharedPrefrencesUtils.getStringSharedPreferences(this.mContext, "group_id");
        this.mUserImageLoader = new UserImageLoader(this.mContext, this.mCurrentUserPhone);
        if (this.mTvHeaderView != null) {
            this.mTvHeaderView.setText(getString(R.string.title_activity_contact_info));
            this.mTvHeaderView.setVisibility(0);
        }
        // Only these four buttons get a listener here; Say Hello and Add to contacts are wired in
        // checkVisibilityOfSayHello, and only when that method shows them.
        try {
            this.mBtnInviteGroupView.setOnClickListener(this);
            this.mBtnInviteAppView.setOnClickListener(this);
            this.mBtnJoinView.setOnClickListener(this);
            this.mBtnJoinedView.setOnClickListener(this);
        } catch (Exception e) {
        }
        // Three input paths: a Contact parcel, a plain "contact_phone" string, or neither, in
        // which case the number is split to find a phone id and the contact is treated as unknown.
        Intent dataIntent = getIntent();
        if (dataIntent != null) {
            if (dataIntent.hasExtra("contact")) {
                this.mContact = (Contact) dataIntent.getParcelableExtra("contact");
                if (this.mContact != null) {
                    this.mContactPhoneNumber = this.mContact.getPhone();
                    this.mContactPhoneId = this.mContact.getPhoneID();
                    this.mTvContactNameView.setText(this.mContact.getName());
                    this.mTvContactNoView.setText(this.mContactPhoneNumber);
                    // The synced data is copied into the state fields before any setup method
                    // runs, because the layout code and the mCnPhone comparison below read those
                    // fields.
                    this.mSyncedPhone = SyncedPhone.buildFromPhoneId(this.mContext, this.mContact.getPhoneID());
                    fillUpSyncedPhoneData(this.mSyncedPhone);
                    int phoneType = this.mContact.getPhoneType();
                    // phoneType is used as a string resource id; zero or below means no label is
                    // set, otherwise it is shown with a trailing " :".
                    if (phoneType > 0) {
                        this.mTvNoTypeView.setText(String.valueOf(getString(phoneType)) + " :");
                    }
                    // The parcel's own app-user flag is checked first, and the manager's lookup by
                    // phone id is consulted only when that flag is false.
                    if (this.mContact.isAppUser()) {
                        setupForAppUser();
                    } else if (GupShupContactManager.isAppUser(this.mContext, this.mContact.getPhoneID())) {
                        setupForAppUser();
                    } else {
                        setupForSMSUser();
                    }
                    this.mUserImageLoader.loadPhoto(this.mContact.getSimplePhone(), this.mIvContactView);
                    // For the user's own number, Say Hello is hidden and invite-to-group is shown
                    // only when the user is not already a follower and has a non-empty group name.
                    // For any other number, Say Hello appears only for P2P users.
                    if (this.mCnPhone.equals(this.mCurrentUserPhoneFormatted)) {
                        if (this.mIsFollowingOwner) {
                            this.mBtnInviteGroupView.setVisibility(8);
                        } else if (this.mGupShupGroupName == null || this.mGupShupGroupName.length() == 0) {
                            this.mBtnInviteGroupView.setVisibility(8);
                        } else {
                            this.mBtnInviteGroupView.setVisibility(0);
                        }
                        this.mBtnSayHelloView.setVisibility(8);
                    } else if (this.mIsP2PUser) {
                        this.mBtnSayHelloView.setVisibility(0);
                    } else {
                        this.mBtnSayHelloView.setVisibility(8);
                    }
                }
                // A false result here brings up the wait dialog below until the async refresh or
                // onPause dismisses it.
                this.mHasData = this.mGupShupContactManager.hasContactData(this.mContactPhoneNumber);
            } else if (dataIntent.hasExtra("contact_phone")) {
                this.mContactPhoneNumber = dataIntent.getStringExtra("contact_phone");
                setupForPhoneNo();
            } else {
                try {
                    String[] splitVal = this.mContactPhoneNumber.split("-");
                    // With a dashed value such as "91-9876543210", splitVal[1] is "9876543210" and
                    // is looked up for a phone id; a value without a dash ends the activity at
                    // once.
                    if (splitVal.length > 1) {
                        this.mContactPhoneId = this.mGupShupContactManager.getPhoneIdFromPhone(splitVal[1]);
                    } else {
                        finish();
                        return;
                    }
                } catch (NumberFormatException e2) {
                    e2.printStackTrace();
                }
                // Marks the contact as unknown so the async refresh matches on cn_phone or phone
                // instead of phone_id.
                this.mUnknownContact = true;
            }
        }
        // The dialog is created once and shown only if not already visible; updateContactInfoUI,
        // onPostExecute's error path or onPause closes it.
        if (!this.mHasData) {
            if (this.mCustomDialogs == null) {
                this.mCustomDialogs = new CustomDialogs("Please wait", "Please wait...", this, false);
            }
            if (!this.mCustomDialogs.isShowing()) {
                this.mCustomDialogs.show();
            }
        }
        this.mContactDetailsAsyncTask.execute(new String[0]);
        if (this.mContact != null) {
            // The event carries the contact's user type when a parcel was passed, otherwise null.
            ReplyAll.getTracker().trackEvent(this.mContext, GATracker.GAEvents.CONTACT_INFO_SCREEN, this.mContact.getUserType());
        } else {
            ReplyAll.getTracker().trackEvent(this.mContext, GATracker.GAEvents.CONTACT_INFO_SCREEN, null);
        }
        // One listener serves both join and leave requests; every callback except onStart ends the
        // progress indicator.
        this.mDiscoverAPI.addObservers(new com.zalrebex.gupshup.api.APIResponseListener() {

            @Override
            public final void onSuccess(Map<String, Object> returnValues) {
                ContactInfoActivity.this.endProgress();
                if (returnValues != null) {
                    // After a successful join, the contact is marked joined in the DB and Join is
                    // swapped for Joined. Join becomes INVISIBLE (4) rather than GONE, so it keeps
                    // its layout space.
                    if (returnValues.containsKey("success_join")) {
                        ContactInfoActivity.this.mGupShupContactManager.updateContactsDB(ContactInfoActivity.this.mContactPhoneNumber, true);
                        ContactInfoActivity.this.mBtnJoinView.setEnabled(false);
                        ContactInfoActivity.this.mBtnJoinView.setVisibility(4);
                        ContactInfoActivity.this.mBtnJoinedView.setEnabled(true);
                        ContactInfoActivity.this.mBtnJoinedView.setVisibility(0);
                    }
                    // A successful leave reverses the join swap and marks the contact as not
                    // joined in the DB.
                    if (returnValues.containsKey("leave_success")) {
                        ContactInfoActivity.this.mGupShupContactManager.updateContactsDB(ContactInfoActivity.this.mContactPhoneNumber, false);
                        ContactInfoActivity.this.mBtnJoinView.setEnabled(true);
                        ContactInfoActivity.this.mBtnJoinView.setVisibility(0);
                        ContactInfoActivity.this.mBtnJoinedView.setEnabled(false);
                        ContactInfoActivity.this.mBtnJoinedView.setVisibility(4);
                    }
                }
            }

            @Override
            public final void onError(Map<String, Object> returnValues) {
                ContactInfoActivity.this.endProgress();
                // Only errors carrying "error_join" produce a toast: the ALREADY_SUBSCRIBED reason
                // gets a fixed message, any other reason is appended to the resource text, and a
                // missing reason leaves just the group id.
                if (returnValues != null && returnValues.containsKey("error_join")) {
                    String groupId = (String) returnValues.get("error_join");
                    String reason = (String) returnValues.get("error_join_reason");
                    if (reason != null && reason.equals("ALREADY_SUBSCRIBED")) {
                        Utils.showToastLong(ContactInfoActivity.this.mContext, "Already subscribed to " + groupId + ".", false);
                    } else if (reason != null) {
                        Utils.showToastLong(ContactInfoActivity.this.mContext, String.valueOf(ContactInfoActivity.this.mContext.getString(R.string.toast_error_join)) + groupId + ". " + reason, false);
                    } else {
                        Utils.showToastLong(ContactInfoActivity.this.mContext, String.valueOf(ContactInfoActivity.this.mContext.getString(R.string.toast_error_join)) + groupId + ". ", false);
                    }
                }
            }

            @Override
            public final void onFinish() {
                ContactInfoActivity.this.endProgress();
            }

            @Override
            public final void onConnectionFailure() {
                ContactInfoActivity.this.endProgress();
                ContactInfoActivity.this.showNoConnError();
                // The Join button is disabled when the join is sent, so whichever button is still
                // shown is re-enabled to allow a retry.
                if (ContactInfoActivity.this.mBtnJoinView.isShown()) {
                    ContactInfoActivity.this.mBtnJoinView.setEnabled(true);
                } else if (ContactInfoActivity.this.mBtnJoinedView.isShown()) {
                    ContactInfoActivity.this.mBtnJoinedView.setEnabled(true);
                }
            }

            @Override
            public final void onStart(Map<String, Object> returnValues) {
                ContactInfoActivity.this.startProgress();
            }
        });
    }

    /**
     * The static flag is reset only when a showing dialog is actually closed.
     */
    private void dismissDialog() {
        if (this.mCustomDialogs != null && this.mCustomDialogs.isShowing()) {
            this.mCustomDialogs.dismiss();
            sStopCustomDialog = false;
        }
    }

    /**
     * Handles the bare-number path: the number is shown at once, and the rest runs only when the
     * manager has local data for it.
     */
    private void setupForPhoneNo() {
        if (this.mContactPhoneNumber != null) {
            this.mTvContactNoView.setText(this.mContactPhoneNumber);
            this.mHasData = this.mGupShupContactManager.hasContactData(this.mContactPhoneNumber);
            if (this.mHasData) {
                this.mContactPhoneId = this.mGupShupContactManager.getPhoneIdFromPhone(this.mContactPhoneNumber);
                // The phone id equals the bare number when the contact is not in the phonebook
                boolean isUnknownId = false;
                // For example, "91-98765" parses to 9198765; if the phone id equals that value the
                // contact counts as unknown. A parse failure leaves isUnknownId false.
                try {
                    if (Long.parseLong(this.mContactPhoneNumber.replaceAll("-", "")) == this.mContactPhoneId) {
                        isUnknownId = true;
                    } else {
                        isUnknownId = false;
                    }
                } catch (Exception e) {
                }
                // A missing id or one that equals the number takes the unknown path: data comes
                // from the number itself, the number stands in for the name, and the method
                // returns before the name lookup and photo load.
                if (this.mContactPhoneId <= 0 || isUnknownId) {
                    this.mUnknownContact = true;
                    this.mSyncedPhone = SyncedPhone.buildFromPhone(this.mContext, this.mContactPhoneNumber);
                    fillUpSyncedPhoneData(this.mSyncedPhone);
                    if (this.mSyncedPhone.isPubAppView()) {
                        setupForAppUser();
                    } else {
                        setupForSMSUser();
                    }
                    this.mTvContactNameView.setText(this.mContactPhoneNumber);
                    return;
                }
                try {
                    this.mSyncedPhone = SyncedPhone.buildFromPhoneId(this.mContext, this.mContactPhoneId);
                    fillUpSyncedPhoneData(this.mSyncedPhone);
                    if (this.mSyncedPhone.isPubAppView()) {
                        setupForAppUser();
                    } else {
                        setupForSMSUser();
                    }
                    // Called after fillUpSyncedPhoneData, because it reads mCnPhone and mIsP2PUser
                    // to pick the name and the Say Hello visibility.
                    isLoggedUser();
                    String phone = this.mSyncedPhone.getCnPhone();
                    // The country code is stripped before the photo lookup; a null cn_phone is
                    // passed to loadPhoto unchanged.
                    if (phone != null) {
                        phone = Utils.getPhoneWithoutCountryCode(this.mContext, phone);
                    }
                    this.mUserImageLoader.loadPhoto(phone, this.mIvContactView);
                } catch (NumberFormatException e2) {
                    Log.e(TAG, "setupForPhoneNo:: ", e2);
                }
            }
        }
    }

    /**
     * Resolves the displayed name from the phone id. An empty name becomes the "you" string for
     * the user's own number or the raw number for others, and the result always replaces the name
     * text.
     */
    private void isLoggedUser() {
        String userName = this.mGupShupContactManager.getContactNameFromPhoneId(new StringBuilder().append(this.mContactPhoneId).toString());
        if (this.mCnPhone.equals(this.mCurrentUserPhoneFormatted)) {
            if (userName == null || userName.length() <= 0) {
                userName = getString(R.string.you);
            }
            this.mBtnSayHelloView.setVisibility(8);
        } else {
            if (userName == null || userName.length() <= 0) {
                userName = this.mContactPhoneNumber;
            }
            // For unknown contacts Say Hello is left as checkVisibilityOfSayHello set it.
            if (!this.mUnknownContact) {
                if (this.mIsP2PUser) {
                    this.mBtnSayHelloView.setVisibility(0);
                } else {
                    this.mBtnSayHelloView.setVisibility(8);
                }
            }
        }
        this.mTvContactNameView.setText(userName);
    }

    /**
     * A null argument leaves every state field as it was, including a null mCnPhone.
     */
    private void fillUpSyncedPhoneData(SyncedPhone dbData) {
        if (dbData != null) {
            this.mIsPubAppUser = dbData.isPubAppView();
            this.mIsP2PUser = dbData.isPriP2pView();
            this.mIsFollowingOwner = dbData.isFollowingOwner();
            this.mCnPhone = dbData.getCnPhone();
            this.mGupshupGroupName = dbData.getGroupName();
            this.mGpspGroupId = dbData.getGroupId();
            this.mGupshupGroupDesc = dbData.getGroupDescription();
            this.mGupshupGroupImageUrl = dbData.getGroupImageUrl();
        }
    }

    /**
     * Re-runs the panel choice and name logic after the async task has refreshed the state fields,
     * then closes the wait dialog.
     */
    final void updateContactInfoUI() {
        if (this.mIsPubAppUser) {
            setupForAppUser();
        } else {
            setupForSMSUser();
        }
        isLoggedUser();
        // Invite-to-group is hidden for followers, for the user's own number, or when the user has
        // no group name; otherwise it is shown.
        if (this.mIsFollowingOwner || this.mCnPhone.equals(this.mCurrentUserPhoneFormatted)) {
            this.mBtnInviteGroupView.setVisibility(8);
        } else if (this.mGupShupGroupName == null || this.mGupShupGroupName.length() == 0) {
            this.mBtnInviteGroupView.setVisibility(8);
        } else {
            this.mBtnInviteGroupView.setVisibility(0);
        }
        dismissDialog();
    }

    /**
     * Shows the app-user panel with a private-message label, hides rl_app_user_btns, and fills the
     * contact's group card from the state fields.
     */
    private void setupForAppUser() {
        this.mLinearLayoutAppUser.setVisibility(0);
        this.mLinearLayoutNotAppUser.setVisibility(8);
        findViewById(R.id.rl_app_user_btns).setVisibility(8);
        ((TextView) findViewById(R.id.tv_say_hello)).setText(this.mContext.getString(R.string.send_private_msg_to));
        checkVisibilityOfSayHello();
        this.mImageLoader.DisplayImage(this.mGupshupGroupImageUrl, this.mIvGroupImageView);
        this.mTvGroupDescView.setText(this.mGupshupGroupDesc);
        // The group card and its separator are shown only when the contact has a non-empty group
        // name.
        if (!TextUtils.isEmpty(this.mGupshupGroupName)) {
            this.mTvGoupNameView.setText(this.mGupshupGroupName);
            this.mRelativeLayoutAppInfo.setVisibility(0);
            this.mSeparator.setVisibility(0);
        } else {
            this.mRelativeLayoutAppInfo.setVisibility(8);
            this.mSeparator.setVisibility(8);
        }
        // The group id as text; an unset id of -1 becomes "-1", which then matches neither the
        // user's group id nor, presumably, a cache entry.
        String groupId = String.valueOf(this.mGpspGroupId);
        // The follower text embeds the user's own group name, and Html.fromHtml applies any markup
        // in the format string. The invite row shows only for non-followers.
        if (this.mIsFollowingOwner) {
            this.mTvIsMemberView.setText(Html.fromHtml(String.format(getResources().getString(R.string.is_already_follower), this.mGupShupGroupName)));
            this.mLinearLayoutAppUserInvite.setVisibility(8);
        } else {
            this.mTvIsMemberView.setText(Html.fromHtml(String.format(getResources().getString(R.string.following_you_or_not), this.mGupShupGroupName)));
            this.mLinearLayoutAppUserInvite.setVisibility(0);
        }
        // When the contact's group is the user's own, both join buttons are hidden. A group id
        // found in Cache shows Joined. In any other case the buttons keep their current
        // visibility.
        if (this.mGupShupGroupId != null && this.mGupShupGroupId.equalsIgnoreCase(groupId)) {
            this.mBtnJoinedView.setVisibility(8);
            this.mBtnJoinView.setVisibility(8);
        } else if (Cache.contains(groupId)) {
            this.mBtnJoinedView.setVisibility(0);
            this.mBtnJoinView.setVisibility(4);
        }
    }

    /**
     * Shows both layouts and hides the group card and rl_btns, with an SMS label; the follower
     * text logic matches setupForAppUser, but this method returns early for followers.
     */
    private void setupForSMSUser() {
        this.mLinearLayoutAppUser.setVisibility(0);
        this.mLinearLayoutNotAppUser.setVisibility(0);
        this.mRelativeLayoutAppInfo.setVisibility(8);
        findViewById(R.id.rl_btns).setVisibility(8);
        ((TextView) findViewById(R.id.tv_say_hello)).setText(this.mContext.getString(R.string.send_sms_to));
        checkVisibilityOfSayHello();
        if (this.mIsFollowingOwner) {
            this.mTvIsMemberView.setText(Html.fromHtml(String.format(getResources().getString(R.string.is_already_follower), this.mGupShupGroupName)));
            this.mLinearLayoutAppUserInvite.setVisibility(8);
            return;
        }
        this.mTvIsMemberView.setText(Html.fromHtml(String.format(getResources().getString(R.string.following_you_or_not), this.mGupShupGroupName)));
        this.mLinearLayoutAppUserInvite.setVisibility(0);
    }

    /**
     * Sets Say Hello and the not-in-phonebook row. For unknown contacts it also shows a stored
     * real name in place of the number.
     */
    private void checkVisibilityOfSayHello() {
        if (this.mUnknownContact) {
            // Unknown contact: the own number hides both controls, an added contact gets Say
            // Hello, and anything else gets the Add to contacts button.
            if (this.mCnPhone.equals(this.mCurrentUserPhoneFormatted)) {
                this.mLinearLayoutNotInPhonebook.setVisibility(8);
                this.mBtnSayHelloView.setVisibility(8);
            } else if (this.mIsContactAdded) {
                this.mLinearLayoutNotInPhonebook.setVisibility(8);
                this.mBtnSayHelloView.setVisibility(0);
                this.mBtnSayHelloView.setOnClickListener(this);
            } else {
                this.mLinearLayoutNotInPhonebook.setVisibility(0);
                this.mBtnAddToContactsView.setOnClickListener(this);
                this.mBtnSayHelloView.setVisibility(8);
            }
            // The real name is kept in mRealName so the add-to-phonebook intent can prefill it.
            String name = null;
            SyncedPhone dbData = SyncedPhone.buildFromPhone(this.mContext, this.mContactPhoneNumber);
            if (dbData != null) {
                name = dbData.getUserRealName();
                if (name != null && !TextUtils.isEmpty(name)) {
                    this.mRealName = name;
                }
            }
            // A name of one character or less counts as missing; for example "A" leaves the number
            // shown instead.
            if (name == null || name.length() <= 1) {
                this.mTvContactNoView.setText(this.mContactPhoneNumber);
                return;
            }
            // -16777216 is 0xFF000000, opaque black. The name takes the type label's place and the
            // number view is hidden.
            this.mTvNoTypeView.setText(name);
            this.mTvNoTypeView.setTextColor(-16777216);
            this.mTvContactNoView.setVisibility(8);
            return;
        }
        // For a known contact, Say Hello and its listener are set only for P2P users, and the
        // not-in-phonebook row is always hidden.
        if (this.mIsP2PUser) {
            this.mBtnSayHelloView.setVisibility(0);
            this.mBtnSayHelloView.setOnClickListener(this);
        } else {
            this.mBtnSayHelloView.setVisibility(8);
        }
        this.mLinearLayoutNotInPhonebook.setVisibility(8);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView.getId() == R.id.btn_invite_to_app) {
            // Both invite branches require a valid number and pass on the parcel when there is
            // one, otherwise a Contact built by getContact.
            if (phoneIsValid()) {
                if (this.mContact != null) {
                    Intent intent = new Intent(this.mContext, TellAFriendActivity.class);
                    intent.putExtra("contact", this.mContact);
                    startActivity(intent);
                    return;
                }
                Contact contact = getContact();
                Intent intent2 = new Intent(this.mContext, TellAFriendActivity.class);
                intent2.putExtra("contact", contact);
                startActivity(intent2);
            }
        } else if (clickedView.getId() == R.id.btn_invite_group) {
            if (phoneIsValid()) {
                if (this.mContact != null) {
                    Intent intent3 = new Intent(this.mContext, InviteFriendsActivity.class);
                    intent3.putExtra("contact", this.mContact);
                    startActivity(intent3);
                    return;
                }
                Contact contact2 = getContact();
                Intent intent4 = new Intent(this.mContext, InviteFriendsActivity.class);
                intent4.putExtra("contact", contact2);
                startActivity(intent4);
            }
        } else if (clickedView.getId() == R.id.btn_say_hello) {
            // The listener below opens ChatActivity once the room request succeeds.
            ReplyAll.getTracker().trackEvent(this.mContext, GATracker.GAEvents.SAY_HELLO, this.GA_TAG);
            PrivateAPI api = new PrivateAPI(this.mContext);
            api.addObservers(new APIResponseListener() {

                @Override
                public final void onStart() {
                    ContactInfoActivity.this.startProgress();
                }

                @Override
                public final void onSuccess(Map<String, Object> returnValues) {
                    ContactInfoActivity.this.endProgress();
                    // The "success" value is the room id passed to ChatActivity; flag 536870912 is
                    // Intent.FLAG_ACTIVITY_SINGLE_TOP.
                    if (returnValues.containsKey("success")) {
                        Intent intent = new Intent(ContactInfoActivity.this.mContext, ChatActivity.class);
                        intent.addFlags(536870912);
                        intent.putExtra("group_id", returnValues.get("success").toString());
                        ContactInfoActivity.this.mContext.startActivity(intent);
                    }
                }

                @Override
                public final void onFinish() {
                    ContactInfoActivity.this.endProgress();
                }

                @Override
                public final void onError(Map<String, Object> returnValues) {
                    ContactInfoActivity.this.endProgress();
                }

                @Override
                public final void onConnectionFailure() {
                    ContactInfoActivity.this.endProgress();
                    ContactInfoActivity.this.showNoConnError();
                }
            });
            // A room is requested only when a Contact parcel was passed; on other paths the click
            // only records the tracking event.
            if (this.mContact != null) {
                Contact c = new Contact(this.mContact.getPhone());
                String phone = null;
                // The number is normalised through validateContactPhone first, and validatePhone
                // on mContactPhoneNumber is used only when that returns null.
                UserPhone usrPhon = UserPhone.validateContactPhone(this.mContext, c);
                if (usrPhon != null) {
                    phone = usrPhon.getCnPhone();
                } else {
                    phone = UserPhone.validatePhone(this.mContext, this.mContactPhoneNumber).getCnPhone();
                }
                c.setCnPhone(phone);
                // Chatting with oneself is blocked by comparing against both the raw and the
                // dash-free forms of the user's number.
                if (phone != null && (phone.equals(this.mCurrentUserPhone) || phone.equals(this.mCurrentUserPhoneFormatted))) {
                    new CustomDialogs(this.mContext.getString(R.string.no_selfchat_tit), this.mContext.getString(R.string.no_selfchat_msg), this).show();
                    return;
                }
                String userId = c.getCnPhone();
                // The user id falls back from cn_phone to phone to the simple phone, treating the
                // literal string "null" the same as null, and then is widened through the
                // provider.
                if (userId == null || userId.equalsIgnoreCase("null")) {
                    userId = c.getPhone();
                    if (userId == null || userId.equalsIgnoreCase("null")) {
                        userId = c.getSimplePhone();
                    }
                    // Look up the full cn_phone of the contact matching this number
                    String cnPhone = null;
                    Cursor cursorContacts = null;
                    try {
                        StringBuffer whereClause = new StringBuffer();
                        whereClause.append("(" + CONTACT_ID).append(" LIKE ?)");
                        // The LIKE pattern takes the first row whose cn_phone contains the number;
                        // for example "9876543210" matches "919876543210".
                        cursorContacts = this.mContext.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, new String[]{CONTACT_ID}, whereClause.toString(), new String[]{"%" + userId + "%"}, null);
                        if (cursorContacts != null && cursorContacts.moveToNext()) {
                            cnPhone = cursorContacts.getString(0);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Cursor error in fetching members for new private chat", e);
                    } finally {
                        if (cursorContacts != null) {
                            cursorContacts.close();
                        }
                    }
                    if (cnPhone != null) {
                        userId = cnPhone;
                    }
                }
                // The first and last arguments are passed as empty strings; the result arrives in
                // the listener registered above.
                api.addRoom("", userId, this.mCurrentUserPhone, "");
                return;
            }
        } else if (clickedView.getId() == R.id.btn_join_group) {
            ReplyAll.getTracker().trackEvent(this.mContext, GATracker.GAEvents.GROUP_JOINED, "Contact_Info , groupName");
            // Joining needs connectivity and a positive group id. The button stays disabled until
            // the DiscoverAPI listener re-enables it or swaps it out.
            if (!Connectivity.isConnected(this.mContext)) {
                Utils.showDialog(this.mContext, this.mErrorNoConnection, this.mTitleErrorNoConnection);
            } else {
                this.mBtnJoinView.setEnabled(false);
                if (this.mGpspGroupId > 0) {
                    this.mDiscoverAPI.joinRoom(new StringBuilder().append(this.mGpspGroupId).toString(), this.mGupshupGroupName);
                }
            }
        } else if (clickedView.getId() == R.id.btn_joined_group) {
            ReplyAll.getTracker().trackEvent(this.mContext, GATracker.GAEvents.GROUP_UNJOINED, "Contact_Info , groupName");
            if (!Connectivity.isConnected(this.mContext)) {
                Utils.showDialog(this.mContext, this.mErrorNoConnection, this.mTitleErrorNoConnection);
            } else {
                // Leaving asks for confirmation first; only the yes button sends leaveRoom, and
                // the dialog is then dismissed.
                this.mDialog = new CustomDialogs(getResources().getString(R.string.deleting_status_header), this.mContext.getString(R.string.deleting_status_text), this, new View.OnClickListener() {

                    @Override
                    public final void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.btn_popup_yes:
                                if (ContactInfoActivity.this.mGpspGroupId > 0) {
                                    ContactInfoActivity.this.mDiscoverAPI.leaveRoom(new StringBuilder().append(ContactInfoActivity.this.mGpspGroupId).toString());
                                }
                                ContactInfoActivity.this.mDialog.dismiss();
                                return;
                            default:
                                return;
                        }
                    }
                });
                this.mDialog.show();
            }
        } else if (clickedView.getId() == R.id.btn_add_to_contacts) {
            // The raw number is kept for onActivityResult. The copy sent to the phonebook gets a
            // leading "+" and loses its dashes, so "91-98765" becomes "+9198765".
            this.mAddedContact = this.mContactPhoneNumber;
            String phoneNo = this.mAddedContact;
            if (!phoneNo.startsWith("+")) {
                phoneNo = "+" + phoneNo;
            }
            if (phoneNo.contains("-")) {
                phoneNo = phoneNo.replace("-", "");
            }
            // ACTION_INSERT on Contacts opens the system editor prefilled with the name and
            // number. phone_type 2 is the mobile type, and request code 121 is matched in
            // onActivityResult.
            Intent mIntentAddToPhonebook = new Intent("android.intent.action.INSERT", ContactsContract.Contacts.CONTENT_URI);
            if (this.mRealName != null) {
                mIntentAddToPhonebook.putExtra("name", this.mRealName);
            }
            mIntentAddToPhonebook.putExtra("phone", phoneNo);
            mIntentAddToPhonebook.putExtra("phone_type", 2);
            startActivityForResult(mIntentAddToPhonebook, 121);
        }
    }

    /**
     * Builds a Contact from the stored number, adding a name only when the phone id resolves to a
     * non-empty one.
     */
    private Contact getContact() {
        String name = this.mGupShupContactManager.getContactNameFromPhoneId(new StringBuilder().append(this.mContactPhoneId).toString());
        if (name == null || name.length() <= 0) {
            return new Contact(this.mContactPhoneNumber);
        }
        return new Contact(this.mContactPhoneNumber, name);
    }

    /**
     * Validates the parcel's number, or else the bare number. The invalid-number toast can appear
     * only on the parcel path, because phone is set only there.
     */
    private boolean phoneIsValid() {
        boolean contactValid = false;
        String phone = null;
        UserPhone usrPhon = null;
        if (this.mContact != null) {
            phone = this.mContact.getSimplePhone();
            usrPhon = UserPhone.validateContactPhone(this.mContext, this.mContact);
        } else if (this.mContactPhoneNumber != null) {
            usrPhon = UserPhone.validatePhone(this.mContext, this.mContactPhoneNumber);
        }
        if (usrPhon != null) {
            contactValid = usrPhon.isValid();
        }
        if (!contactValid && phone != null && phone.length() > 0) {
            Utils.showToastLong(this.mContext, String.format(this.mContext.getString(R.string.number_not_valid), phone, "invite"), false);
        }
        return contactValid;
    }

    /**
     * Fetches contact details off the main thread and then refreshes the UI from the contacts
     * provider row.
     */
    final class ContactDetailsAsyncTask extends AsyncTask {
        private ContactDetailsAsyncTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // The API call's outcome is not returned here; onPostExecute instead reads the
            // provider row afterwards.
            ContactInfoActivity.this.mContactDetailsAPI.getContactDetails(ContactInfoActivity.this.mContext, ContactInfoActivity.this.mContactPhoneNumber, ContactInfoActivity.this.mContactPhoneId);
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The flag is checked first; when set, the refresh is skipped and a retry dialog is
            // shown instead.
            if (ContactInfoActivity.sStopCustomDialog) {
                ContactInfoActivity.this.dismissDialog();
                Utils.showDialog(ContactInfoActivity.this.mContext, ContactInfoActivity.this.getString(R.string.es0_error_retry), ContactInfoActivity.this.getString(R.string.ts0_error_retry));
                return;
            }
            // onPostExecute already runs on the UI thread, where runOnUiThread executes the
            // runnable immediately, so the provider queries below also run on that thread.
            ContactInfoActivity.this.runOnUiThread(new Runnable() {

                @Override
                public final void run() {
                    boolean fillUpData = false;
                    // Unknown contacts are matched on cn_phone or phone, both bound to the same
                    // number; nothing is queried when the number is null.
                    if (ContactInfoActivity.this.mUnknownContact) {
                        Cursor cursorContact = null;
                        try {
                            if (ContactInfoActivity.this.mContactPhoneNumber != null) {
                                cursorContact = ContactInfoActivity.this.mContext.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, ContactInfoActivity.CONTACT_PROJECTION, "cn_phone = ? OR phone = ? ", new String[]{ContactInfoActivity.this.mContactPhoneNumber, ContactInfoActivity.this.mContactPhoneNumber}, null);
                            }
                            if (cursorContact != null && cursorContact.moveToFirst()) {
                                fillUpData = true;
                                ContactInfoActivity.this.mIsPubAppUser = ContactInfoActivity.getBooleanValue(cursorContact.getString(0));
                                ContactInfoActivity.this.mIsP2PUser = ContactInfoActivity.getBooleanValue(cursorContact.getString(1));
                                ContactInfoActivity.this.mIsFollowingOwner = ContactInfoActivity.getBooleanValue(cursorContact.getString(2));
                                // cn_phone goes through getLongValue, so "91-98765" becomes
                                // "9198765" and an unparseable value becomes "0".
                                ContactInfoActivity.this.mCnPhone = new StringBuilder().append(ContactInfoActivity.getLongValue(cursorContact.getString(3))).toString();
                                ContactInfoActivity.this.mGupshupGroupName = cursorContact.getString(5);
                                ContactInfoActivity.this.mGpspGroupId = cursorContact.getLong(6);
                                ContactInfoActivity.this.mGupshupGroupDesc = cursorContact.getString(7);
                                ContactInfoActivity.this.mGupshupGroupImageUrl = cursorContact.getString(8);
                            }
                        } catch (Exception e) {
                            Log.e(ContactInfoActivity.TAG, "Error in fillUpUnKnownContactSyncedData:: ", e);
                        } finally {
                            if (cursorContact != null) {
                                cursorContact.close();
                            }
                        }
                        if (fillUpData) {
                            ContactInfoActivity.this.mTvContactNameView.setText(ContactInfoActivity.this.mContactPhoneNumber);
                            ContactInfoActivity.this.updateContactInfoUI();
                            // Result code 101 is set only when a provider row was found and the UI
                            // was refreshed.
                            ContactInfoActivity.this.setResult(101);
                            return;
                        }
                        return;
                    }
                    // Known contacts are matched by phone_id, read in the same column order, and
                    // get the same refresh and result code.
                    Cursor cursorGroup = null;
                    try {
                        cursorGroup = ContactInfoActivity.this.mContext.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, ContactInfoActivity.CONTACT_PROJECTION, "phone_id = ?", new String[]{Long.toString(ContactInfoActivity.this.mContactPhoneId)}, null);
                        if (cursorGroup != null && cursorGroup.moveToFirst()) {
                            fillUpData = true;
                            ContactInfoActivity.this.mIsPubAppUser = ContactInfoActivity.getBooleanValue(cursorGroup.getString(0));
                            ContactInfoActivity.this.mIsP2PUser = ContactInfoActivity.getBooleanValue(cursorGroup.getString(1));
                            ContactInfoActivity.this.mIsFollowingOwner = ContactInfoActivity.getBooleanValue(cursorGroup.getString(2));
                            ContactInfoActivity.this.mCnPhone = new StringBuilder().append(ContactInfoActivity.getLongValue(cursorGroup.getString(3))).toString();
                            ContactInfoActivity.this.mGupshupGroupName = cursorGroup.getString(5);
                            ContactInfoActivity.this.mGpspGroupId = cursorGroup.getLong(6);
                            ContactInfoActivity.this.mGupshupGroupDesc = cursorGroup.getString(7);
                            ContactInfoActivity.this.mGupshupGroupImageUrl = cursorGroup.getString(8);
                        }
                    } catch (Exception e2) {
                        Log.e(ContactInfoActivity.TAG, "Error in fillUpUnSyncedData:: ", e2);
                    } finally {
                        if (cursorGroup != null) {
                            cursorGroup.close();
                        }
                    }
                    if (fillUpData) {
                        ContactInfoActivity.this.updateContactInfoUI();
                        ContactInfoActivity.this.setResult(101);
                    }
                }
            });
        }
    }

    @Override
    public final String getCurrentScreen() {
        return "ContactInfo";
    }

    /**
     * Strips dashes and parses the value as a long; null, empty or unparseable input returns 0,
     * with parse failures logged.
     */
    static long getLongValue(String value) {
        long returnVal = 0;
        if (value != null && value.length() > 0) {
            try {
                if (value.contains("-")) {
                    value = value.replace("-", "");
                }
                returnVal = Long.parseLong(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "number is " + value, e);
            }
        }
        return returnVal;
    }

    /**
     * Only the text "1", in any case, counts as true; null or any other value gives false.
     */
    static boolean getBooleanValue(String value) {
        return value != null && value.equalsIgnoreCase("1");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires this screen's request code, RESULT_OK (-1) and a successful DB update before
        // the contact counts as added and the layout is rebuilt.
        if (requestCode == 121 && resultCode == -1 && Utils.updateDbWithNewContact(this.mContext, this.mAddedContact)) {
            this.mIsContactAdded = true;
            setupForPhoneNo();
            updateContactInfoUI();
        }
    }

    @Override
    protected void onResume() {
        // Clears any leftover progress indicator when the screen returns to the foreground.
        endProgress();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing the wait dialog on pause also resets the static stop flag.
        dismissDialog();
        super.onPause();
    }
}
