package com.zalrebex.replyall.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.UserActionAPI;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactsList;
import com.zalrebex.replyall.controls.ContactsAutocomplete;
import com.zalrebex.replyall.controls.FlowLayout;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.ArrayList;
import java.util.Map;

/**
 * Invites contacts to the user's own group. Contacts are picked from the search box, from the
 * contact picker or handed over as the "contact" extra; the result is shown by
 * InviteStatusActivity.
 */
public class InviteFriendsActivity extends BaseActivity {

    private TextView mTvTitle;
    private FlowLayout mFlowlayout;
    private ContactsAutocomplete mContactsSelector;
    private Button mBtnSend;
    private Button mBtnCancel;
    private Button mBtnAddMembers;
    private ImageView mIvProfilePic;

    private ContactsList selectedContacts;
    private Context mContext;
    private UserActionAPI mUserActionAPI = null;

    private APIResponseListener apiResponseListener = new APIResponseListener() {

        @Override
        public void onSuccess(Map<String, Object> map) {
            endProgress();
            InviteStatusActivity.setInviteResult(map);
            Intent intent = new Intent(mContext, InviteStatusActivity.class);
            intent.putExtra("title", mTvTitle.getText().toString());
            intent.putExtra("invite", 1);
            if (map.containsKey("totalPhones")) {
                intent.putExtra("totalPhones", (Integer) map.get("totalPhones"));
            }
            startActivity(intent);
            finish();
        }

        @Override
        public void onStart(Map<String, Object> map) {
            startProgress();
        }

        @Override
        public void onFinish() {
            endProgress();
        }

        @Override
        public void onError(Map<String, Object> map) {
            endProgress();
        }

        @Override
        public void onConnectionFailure() {
            endProgress();
            showNoConnError();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tell_a_friend);
        mContext = this;
        mUserActionAPI = new UserActionAPI(mContext, UserActionAPI.INVITE);
        mUserActionAPI.addObservers(apiResponseListener);

        mTvTitle.setText(String.format(getString(R.string.invite_friends_title),
                SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group")));

        selectedContacts = new SelectedContactsList();

        mContactsSelector.setContactSelectedListener(new ContactsAutocomplete.OnContactSelected() {

            @Override
            public void contactSelected(Contact contact) {
                UtilsUI.addBubble(mContext, selectedContacts, contact, "invite");
            }
        });

        mBtnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A number still typed in the box is added first; a rejected one stays in the box
                // and nothing is sent.
                String text = mContactsSelector.getText().toString().trim();
                if (text.length() > 0) {
                    Contact contact = new Contact(text);
                    contact.setName(text);
                    contact.setUserType("custom");
                    if (UtilsUI.addBubble(mContext, selectedContacts, contact, "invite") != null) {
                        return;
                    }
                    mContactsSelector.setText("");
                }
                if (selectedContacts.size() > 0) {
                    mUserActionAPI.sendRequest(selectedContacts.getSelectedContacts(), null);
                }
            }
        });

        mBtnAddMembers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectContactActivity.class);
                intent.putExtra("showTabs", false);
                intent.putExtra("whatToDisplay", "allUsers");
                startActivityForResult(intent, 123);
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Intent i = getIntent();
        if (i.hasExtra("contact")) {
            UtilsUI.addBubble(mContext, selectedContacts, (Contact) i.getParcelableExtra("contact"), "invite");
        }
    }

    @Override
    public final void setupView() {
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mFlowlayout = (FlowLayout) findViewById(R.id.seletedRecipeints);
        mBtnSend = (Button) findViewById(R.id.send_btn);
        mBtnCancel = (Button) findViewById(R.id.cancel_btn);
        mContactsSelector = (ContactsAutocomplete) findViewById(R.id.contacts_selector);
        mContactsSelector.setForUsers(GupShupContactManager.DISPLAY_USERS.ALL_USERS);
        mIvProfilePic = (ImageView) findViewById(R.id.profile_pic);
        mBtnAddMembers = (Button) findViewById(R.id.add_members);
        // The invite carries no message of the user's, so the message box is not shown.
        findViewById(R.id.message).setVisibility(View.GONE);
        findViewById(R.id.tv_length).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        UtilsUI.setProfilePic(this, mIvProfilePic);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123 && data != null && data.hasExtra("member_list")) {
            ArrayList<Contact> members = data.getParcelableArrayListExtra("member_list");
            Utils.processAddedMembers(mContext, selectedContacts, members, "invite");
        }
    }

    final class SelectedContactsList extends ContactsList {

        @Override
        public void onAdd(Button bubble, ViewGroup.LayoutParams layoutParams) {
            mFlowlayout.addView(bubble, layoutParams);
        }

        @Override
        public void onRemove(View bubble) {
            mFlowlayout.removeView(bubble);
        }

        @Override
        public void onAdd() {
        }

        @Override
        public void onRemove() {
        }

        @Override
        public void onEmpty() {
        }
    }

    @Override
    public final String getCurrentScreen() {
        return "InviteFriends";
    }
}
