package com.zalrebex.replyall.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.api.UserActionAPI;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.controls.ContactsAutocomplete;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

/**
 * Invites contacts to the user's own group: the screen of TellAFriendActivity, sending a group
 * invite for the contacts picked, offering every contact, and with no message of the user's.
 */
public class InviteFriendsActivity extends TellAFriendActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_title)).setText(String.format(getString(R.string.invite_friends_title),
                SharedPrefrencesUtils.getStringSharedPreferences(this, "group")));
        ((ContactsAutocomplete) findViewById(R.id.contacts_selector))
                .setForUsers(GupShupContactManager.DISPLAY_USERS.ALL_USERS);
        // The invite carries no message of the user's, so the message box is not shown.
        findViewById(R.id.message).setVisibility(View.GONE);
        findViewById(R.id.tv_length).setVisibility(View.GONE);
    }

    @Override
    String getUserAction() {
        return UserActionAPI.INVITE;
    }

    @Override
    String getContactsToDisplay() {
        return "allUsers";
    }
}
