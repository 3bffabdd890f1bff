/*
 * Lets the user gather invite recipients as bubbles in a flow layout and submit them through a
 * UserActionAPI built with getUserAction(). Recipients come from several sources: autocomplete
 * picks, numbers typed and ended with a space, comma or semicolon, the contact picker started with
 * request code 123, and extras of the starting intent. All of them go into one
 * SelectedContactsList, whose add and empty hooks switch the Send button. The API reports back to
 * a single listener, which on success hands the result map to InviteStatusActivity and closes this
 * screen.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.UserActionAPI;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactsList;
import com.zalrebex.replyall.controls.ContactsAutocomplete;
import com.zalrebex.replyall.controls.FlowLayout;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.ArrayList;
import java.util.Map;

public class TellAFriendActivity extends BaseActivity {

    private final String GA_TAG = "Spreadtheword";

    // UI Controls
    private TextView mTvTitle;
    private FlowLayout mFlowlayout;
    private ContactsAutocomplete mContactsSelector;
    private Button mBtnSend;
    private Button mBtnCancel;
    private ImageView mIvProfilePic;
    private EditText mEtMessage;
    private TextView mTvLength;
    private Button mBtnAddMembers;

    // Configuration
    private int MIN_PHONE_LENGTH = 5;

    // Others
    private ContactsList selectedContacts;
    private Context mContext;
    private UserActionAPI mUserActionAPI = null;

    /**
     * Attached in onCreate as an observer of mUserActionAPI, so each request issued by Send
     * reports here; every callback except onStart ends the progress display.
     */
    private APIResponseListener apiResponseListener = new APIResponseListener() {

        @Override
        public void onSuccess(Map<String, Object> map) {
            // The result map reaches InviteStatusActivity through its static setter, not the
            // intent, while the title, an invite flag of 1 and, when present, the phone count
            // travel as extras; finishing keeps Back from returning to the submitted form.
            endProgress();
            Intent intent = new Intent();
            intent.setClass(mContext, InviteStatusActivity.class);
            ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.SPREAD_THE_WORLD_RESULT, "success");
            InviteStatusActivity.setInviteResult(map);
            intent.putExtra("title", mTvTitle.getText());
            intent.putExtra("invite", 1);
            if (map.containsKey("totalPhones")) {
                // The cast requires an Integer under this key; any other type throws
                // ClassCastException.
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
            // On error the bubbles stay in place, so the user can press Send again.
            endProgress();
            ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.SPREAD_THE_WORLD_RESULT, "error");
        }

        @Override
        public void onConnectionFailure() {
            endProgress();
            showNoConnError();
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(2130903148);
        // The minimum typed-number length defaults to 5; if the configured string does not parse,
        // the error is logged and 5 is kept.
        try {
            MIN_PHONE_LENGTH = Integer.parseInt(getString(2131099673));
        } catch (NumberFormatException ex) {
            Log.e(TAG, "Could not load configured valid phone length");
        }
        mContext = this;
        // The action is read only once, here, and the listener is attached before any send can
        // happen.
        mUserActionAPI = new UserActionAPI(mContext, getUserAction());
        mUserActionAPI.addObservers(apiResponseListener);

        mTvTitle.setText(2131099898);

        // The message is a shared prefix, a space and one of two suffixes picked by
        // Configuration.isProd(); the counter shows the length of this initial text.
        String message = "";
        if (Configuration.isProd()) {
            message = mContext.getString(2131099905) + " " + mContext
                    .getString(2131099907);
        } else {
            message = mContext.getString(2131099905) + " " + mContext .getString(2131099906);
        }
        mEtMessage.setText(message);
        mTvLength.setText("" + message.length());

        // init Contacts list
        selectedContacts = new SelectedContactsList();

        mContactsSelector.setContactSelectedListener(new ContactsAutocomplete.OnContactSelected() {

            @Override
            public void contactSelected(Contact contact) {
                UtilsUI.addBubble(mContext, selectedContacts, contact, "invite");
            }
        });

        // listener
        mContactsSelector.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the setText calls below, which re-enter it with
                // the shortened text; exceptions are printed so a parsing failure does not escape
                // the watcher.
                try {

                    // enable or disable send button
                    if (selectedContacts.size() == 0) {
                        if (s.length() >= MIN_PHONE_LENGTH) {
                            enableSend(true);
                        } else {
                            disableSend();
                        }
                    }

                    // start processing
                    String message = mContactsSelector.getText().toString();
                    String phone = "";

                    // The number is the text before the first separator, tried in the order space,
                    // comma, semicolon; "98765,12" has no space, so phone becomes "98765". With no
                    // separator phone stays empty, which fails the length check whenever
                    // MIN_PHONE_LENGTH is above zero.
                    if (message.indexOf(" ") >= 0) {
                        phone = message.substring(0, message.indexOf(" "));
                    } else if (message.indexOf(",") >= 0) {
                        phone = message.substring(0, message.indexOf(","));
                    } else if (message.indexOf(";") >= 0) {
                        phone = message.substring(0, message.indexOf(";"));
                    }

                    // Only digits, or a plus followed by digits, are accepted; the 15-character
                    // cap and the minimum both count the plus, so "+1234" has length 5 and passes
                    // the default.
                    if (Utils.isNumeric(phone) || (phone.startsWith("+") && Utils.isNumeric(phone.replaceFirst("\\+", "")))) {
                        if (phone.length() <= 15 && phone.length() >= MIN_PHONE_LENGTH) {
                            Contact contact = new Contact(phone);
                            contact.setName(phone);
                            contact.setUserType("custom");
                            // A null from addBubble counts as success, and the field keeps what
                            // followed the separator: "98765 abc" leaves "abc". On failure the
                            // field is cut back to the number, with the cursor at its end.
                            boolean isValid = UtilsUI.addBubble(mContext, selectedContacts, contact, "invite") == null;
                            if (isValid) {
                                mContactsSelector.setText(message.substring(phone.length() + 1));
                            } else {
                                mContactsSelector.setText(phone);
                                mContactsSelector.setSelection(phone.length());
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mBtnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Text left in the field is treated as one more recipient. If it is long enough it
                // becomes a custom contact, and the request is sent only if that contact is
                // accepted. Shorter text is restored with an error dialog and nothing is sent. An
                // empty field sends the existing bubbles.
                String text = mContactsSelector.getText().toString().trim();
                mContactsSelector.setText("");
                if (text.length() >= MIN_PHONE_LENGTH) {
                    Contact contact = new Contact(text);
                    contact.setName(text);
                    contact.setUserType("custom");
                    if (UtilsUI.addBubble(mContext, selectedContacts, contact, "invite") == null) {
                        mUserActionAPI.sendRequest(selectedContacts.getSelectedContacts(), null);
                        ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.SPREAD_THE_WORLD, TAG);
                    } else {
                        mContactsSelector.setText(text);
                        mContactsSelector.setSelection(text.length());
                    }
                } else if (text.length() > 0) {
                    mContactsSelector.setText(text);
                    mContactsSelector.setSelection(text.length());
                    UtilsUI.showErrorDialog(mContext, text, "invite");
                } else {
                    mUserActionAPI.sendRequest(selectedContacts.getSelectedContacts(), null);
                    ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.SPREAD_THE_WORLD, TAG);
                }
            }
        });

        mBtnAddMembers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Works like the Send handler, but an accepted number is only added as a bubble,
                // and an empty field opens the contact picker instead.
                String text = mContactsSelector.getText().toString().trim();
                mContactsSelector.setText("");
                if (text.length() >= MIN_PHONE_LENGTH) {
                    Contact contact = new Contact(text);
                    contact.setName(text);
                    contact.setUserType("custom");
                    if (UtilsUI.addBubble(mContext, selectedContacts, contact, "invite") != null) {
                        mContactsSelector.setText(text);
                        mContactsSelector.setSelection(text.length());
                    }
                } else if (text.length() > 0) {
                    mContactsSelector.setText(text);
                    mContactsSelector.setSelection(text.length());
                    UtilsUI.showErrorDialog(mContext, text, "invite");
                } else {
                    Intent intent = new Intent(mContext, SelectContactActivity.class);
                    intent.putExtra("showTabs", false);
                    intent.putExtra("whatToDisplay", getContactsToDisplay());
                    // The picker's answer returns to onActivityResult under request code 123.
                    startActivityForResult(intent, 123);
                }
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Send starts disabled; recipients added from the extras below can turn it back on through
        // the list's onAdd hook.
        disableSend();

        Intent i = getIntent();
        if (i.hasExtra("contact")) {
            UtilsUI.addBubble(mContext, selectedContacts, (Contact) i.getParcelableExtra("contact"), "invite");
        }
        if (i.hasExtra("member_list")) {
            ArrayList<Contact> members = i.getParcelableArrayListExtra("member_list");
            Utils.processAddedMembers(mContext, selectedContacts, members, "invite");
        }
    }

    @Override
    public final void setupView() {
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mFlowlayout = (FlowLayout) findViewById(R.id.seletedRecipeints);
        mBtnSend = (Button) findViewById(R.id.send_btn);
        mBtnCancel = (Button) findViewById(R.id.cancel_btn);
        mContactsSelector = (ContactsAutocomplete) findViewById(R.id.contacts_selector);
        mContactsSelector.setForUsers(GupShupContactManager.DISPLAY_USERS.PUBLIC_EXCEPT_APP_USERS);
        mIvProfilePic = (ImageView) findViewById(R.id.profile_pic);
        mEtMessage = (EditText) findViewById(R.id.message);
        mTvLength = (TextView) findViewById(R.id.tv_length);
        mBtnAddMembers = (Button) findViewById(R.id.add_members);
    }

    @Override
    protected void onResume() {
        // Passing false turns Send on only when bubbles exist; it never disables the button.
        enableSend(false);
        UtilsUI.setProfilePic(this, mIvProfilePic);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 always closes this screen. Code 123 is the picker, whose result may carry
        // one member, a list, or both, and an isFinish flag that closes the screen after they are
        // added.
        switch (requestCode) {
            case 0:
                finish();
                break;
            case 123:
                if (data != null) {
                    if (data.hasExtra("member")) {
                        UtilsUI.addBubble(mContext, selectedContacts, (Contact) data.getParcelableExtra("member"), "invite");
                    }
                    if (data.hasExtra("member_list")) {
                        ArrayList<Contact> members = data.getParcelableArrayListExtra("member_list");
                        Utils.processAddedMembers(mContext, selectedContacts, members, "invite");
                    }
                    if (data.hasExtra("isFinish")) {
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * forceEnable turns the button on regardless of the list; otherwise only a non-empty list
     * does. This method never turns it off.
     */
    private void enableSend(boolean forceEnable) {
        if (forceEnable || selectedContacts.size() != 0) {
            mBtnSend.setEnabled(true);
        }
    }

    private void disableSend() {
        mBtnSend.setEnabled(false);
    }

    /**
     * The action the selected contacts are sent for; InviteFriendsActivity invites them to the
     * user's group.
     */
    String getUserAction() {
        return UserActionAPI.TAF;
    }

    /**
     * The contacts the picker offers (SelectContactActivity's "whatToDisplay").
     */
    String getContactsToDisplay() {
        return "publicExceptAppUsers";
    }

    /**
     * Holds the chosen recipients and mirrors them in the flow layout; onEmpty disables Send and
     * onAdd re-enables it.
     */
    final class SelectedContactsList extends ContactsList {

        public void onRemove() {
        }

        public void onAdd() {
            enableSend(false);
        }

        public void onEmpty() {
            disableSend();
        }

        @Override
        public void onRemove(View bubble) {
            mFlowlayout.removeView(bubble);
        }

        @Override
        public void onAdd(Button bubble, ViewGroup.LayoutParams layoutParams) {
            mFlowlayout.addView(bubble, layoutParams);
        }
    }

    public final String getCurrentScreen() {
        return "Spreadtheword";
    }
}
