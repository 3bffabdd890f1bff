/*
 * Shows the outcome of an invite, share or tell-a-friend send and offers to resend by SMS to
 * numbers that failed. A caller stores the result map through setInviteResult before starting the
 * activity. onCreate takes that map, clears the static slot, and reads intent extras to decide
 * whether there is anything to show, finishing otherwise. Optional message keys in the map fill
 * the status, error, retry and hint text views, and views left without content are hidden. The
 * send button hands the failed numbers and the stored SMS body to the system SMS app, and the done
 * button closes the screen.
 */
package com.zalrebex.replyall.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lamerman.R;
import com.zalrebex.replyall.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InviteStatusActivity extends BaseActivity {

    /**
     * Screen name returned by getCurrentScreen.
     */
    private final String GA_TAG = "ViralResult";

    /**
     * Result handed over from the caller outside the intent; it is static so it survives until the
     * next onCreate, which reads it once and resets it to null.
     */
    private static Map<String, Object> opResult = null;
    public static String ERROR_CODE_PREFIX = "ERR_";
    TextView mTvInviteStatus, mTvTitle;
    TextView mTvInviteInvalid;
    TextView mTvInviteFailed;
    TextView mTvInviteHint;
    Button mBtnSend, mBtnDone;
    Context mContext;
    String smsBody = null;
    /**
     * Failed numbers joined into one address string for the SMS retry intent.
     */
    StringBuilder retryFailedPhones = new StringBuilder();
    /**
     * Set from intent extras; unless at least one is true, onCreate finishes the screen.
     */
    boolean isShared = false, isTaf = false, isInvite = false;
    LinearLayout linearLayoutFailed;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_result);
        mContext = this;

        if (opResult == null) {
            Log.e(TAG, "No result set to display!");
            finish();
        }

        // Clearing the static slot right after taking a local copy means a later launch without a
        // fresh setInviteResult call finds null and logs the error, rather than showing an old
        // result.
        Map<String, Object> inviteResult = opResult;
        opResult = null;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("title")) {
                mTvTitle.setText(intent.getStringExtra("title"));
            }
            isShared = intent.hasExtra("share");
            isTaf = intent.hasExtra("total");
            isInvite = intent.hasExtra("invite");
        }

        if (isShared || isTaf || isInvite) {
            // Only invite flows carry a phone count; an invite whose totalPhones extra is zero or
            // absent ends the screen.
            int totalPhones = (isInvite && intent != null) ? intent.getIntExtra("totalPhones", 0) : 0;

            if (isInvite && totalPhones == 0) {
                finish();
            }
            if (inviteResult != null) {
                // The retry section needs both dndMsg and dndList; if either is missing the
                // section is hidden and the done button reads OK instead of Cancel.
                if (!inviteResult.containsKey("dndMsg") || !inviteResult.containsKey("dndList")) {
                    linearLayoutFailed.setVisibility(View.GONE);
                    mBtnDone.setText(getString(R.string.ok));
                } else {
                    if (inviteResult.containsKey("dndList")) {
                        List<String> arrDndPhones = (ArrayList<String>) inviteResult.get("dndList");
                        if (arrDndPhones != null) {
                            int cntDndPhones = arrDndPhones.size();
                            if (cntDndPhones > 0) {
                                String[] otherDevices = mContext.getResources().getStringArray(R.array.other_devices);
                                // Devices named in the other_devices array, matched in lower case
                                // by manufacturer or device name, get a comma separator instead of
                                // a semicolon in the SMS address field.
                                String devName = Build.DEVICE.toLowerCase();
                                String manufacturerName = Build.MANUFACTURER.toLowerCase();
                                String delimiter = "; ";
                                for (String dev : otherDevices) {
                                    if (dev.equals(manufacturerName) || dev.equals(devName)) {
                                        delimiter = ", ";
                                        break;
                                    }
                                }
                                // Puts the separator only between numbers, not after the last: for
                                // [111, 222, 333] with the default separator the result is "111;
                                // 222; 333".
                                int i = 1;
                                for (String p : arrDndPhones) {
                                    retryFailedPhones.append(p);
                                    if (i != cntDndPhones) {
                                        retryFailedPhones.append(delimiter);
                                    }
                                    i++;
                                }

                                linearLayoutFailed.setVisibility(View.VISIBLE);
                                mBtnDone.setText(getString(R.string.cancel));

                                if (inviteResult.containsKey("dndMsg")) {
                                    String inviteFailedDND = (String) inviteResult.get("dndMsg");
                                    // Phone numbers in the message are replaced with contact names
                                    // before it is rendered as HTML.
                                    mTvInviteFailed.setText(Html.fromHtml(Utils.replaceInvitedPhonesWithNames(mContext, inviteFailedDND)));
                                }
                            }
                        } else {
                            // A null list hides the retry section, the same as a missing key.
                            linearLayoutFailed.setVisibility(View.GONE);
                            mBtnDone.setText(getString(R.string.ok));
                        }

                        if (inviteResult.containsKey("dndSmsMsg")) {
                            smsBody = (String) inviteResult.get("dndSmsMsg");
                        }

                        if (inviteResult.containsKey("btnText")) {
                            mBtnSend.setText((String) inviteResult.get("btnText"));
                        }
                    }
                }

                // The status and hint views are hidden when their key is absent, while the error
                // view is hidden further down only if nothing ended up in it.
                if (inviteResult.containsKey("successMsg")) {
                    String successMsg = (String) inviteResult.get("successMsg");
                    mTvInviteStatus.setText(Html.fromHtml(Utils.replaceInvitedPhonesWithNames(mContext, successMsg)));
                } else {
                    mTvInviteStatus.setVisibility(View.GONE);
                }

                if (inviteResult.containsKey("invalidMsg")) {
                    String inviteInvalid = (String) inviteResult.get("invalidMsg");
                    mTvInviteInvalid.setText(Html.fromHtml(inviteInvalid));
                }

                if (inviteResult.containsKey("dndMsg")) {
                    String inviteFailed = (String) inviteResult.get("dndMsg");
                    mTvInviteFailed.setText(Html.fromHtml(Utils.replaceInvitedPhonesWithNames(mContext, inviteFailed)));
                }

                if (inviteResult.containsKey("hintMsg")) {
                    String inviteHint = (String) inviteResult.get("hintMsg");
                    mTvInviteHint.setText(Html.fromHtml(inviteHint));
                } else {
                    mTvInviteHint.setVisibility(View.GONE);
                }

                // miscErrorMsg is appended after any invalidMsg text with a space between, so both
                // share the error view.
                if (inviteResult.containsKey("miscErrorMsg")) {
                    if (mTvInviteInvalid.length() > 0) {
                        mTvInviteInvalid.append(" ");
                    }

                    mTvInviteInvalid.append(Html.fromHtml((String) inviteResult.get("miscErrorMsg")));
                }
            }

            // Also covers a null result map, where no text was ever set.
            if (mTvInviteInvalid.length() == 0) {
                mTvInviteInvalid.setVisibility(View.GONE);
            }
        } else {
            finish();
        }

        // Opens the SMS app prefilled with smsBody and the joined failed numbers; if startActivity
        // throws, for example because no app handles the intent, a toast asks the user to set up
        // an SMS client.
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                try {
                    Intent smsI = new Intent(Intent.ACTION_VIEW);
                    smsI.setData(Uri.parse("sms:"));
                    smsI.putExtra("sms_body", smsBody);
                    smsI.putExtra("address", retryFailedPhones.toString());
                    smsI.setType("vnd.android-dir/mms-sms");
                    startActivity(smsI);
                } catch (Exception e) {
                    Toast.makeText(mContext, "Please configure your SMS client", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public final void setupView() {
        // Binds every view field read by onCreate; these must be assigned before onCreate touches
        // them.
        mTvTitle = (TextView) findViewById(R.id.title_text);
        mTvInviteStatus = (TextView) findViewById(R.id.tv_invite_status);
        mTvInviteInvalid = (TextView) findViewById(R.id.tv_invite_error);
        mTvInviteFailed = (TextView) findViewById(R.id.tv_invite_retry_dnd);
        mTvInviteHint = (TextView) findViewById(R.id.tv_hint);
        mBtnSend = (Button) findViewById(R.id.btn_invite_sms);
        mBtnDone = (Button) findViewById(R.id.btn_invite_done);
        linearLayoutFailed = (LinearLayout) findViewById(R.id.ll_invite_dnd);
    }

    @Override
    public final String getCurrentScreen() {
        return GA_TAG;
    }

    /**
     * Must be called before the activity starts; the next onCreate consumes the map and resets the
     * slot.
     */
    public static void setInviteResult(Map<String, Object> result) {
        opResult = result;
    }
}
