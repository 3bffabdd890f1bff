package com.zalrebex.replyall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.SignUp;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /**
     * Each test is a fresh start of the app, but static fields outlive a test in this JVM: the
     * resend countdown of the verify screen, and the one dialog Utils shows at a time.
     */
    @Before
    public void freshStatics() throws Exception {
        VerifyCodeIntlBaseActivity.resetTimeRemaining();
        Field dialog = Utils.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        dialog.set(null, null);
    }

    @Test
    public void newUserSignsUpWithNumberAndCodeAndLandsOnTheHomeScreen() throws Exception {
        Activity verify = SignUp.signUp("44", "7700900123");
        assertEquals(Backend.server.accounts.byPhone("447700900123").token, pref("token"));
        assertEquals("44-7700900123", pref("account_username"));

        Activity picker = createProfile(verify, "AnnsNews");
        picker.findViewById(R.id.btn_skip).performClick();
        HomeTabActivity home = SignUp.next(picker, HomeTabActivity.class);
        assertFalse(home.isFinishing());
        assertEquals("public", home.getTabHost().getCurrentTabTag());
    }

    @Test
    public void returningUserGetsTheirGroupBackAndEditsTheProfile() throws Exception {
        createProfile(SignUp.signUp("44", "7700900124"), "BobsNews");
        String groupId = pref("group_id");
        // The app starts afresh on the phone: nothing of the account is left.
        app().getContentResolver().delete(DataProvider.URI_SHARED_PREFERENCE, null, null);

        Activity verify = SignUp.signUp("44", "7700900124");
        assertEquals("BobsNews", pref("group"));
        assertEquals(groupId, pref("group_id"));
        // The profile follows, to edit this time (Cancel shows only then), on the way to the group picker.
        Activity profile = SignUp.next(verify, ProfileActivity.class);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnGp_Cancel).getVisibility());
    }

    @Test
    public void wrongCodeKeepsTheUserOnTheVerifyScreen() throws Exception {
        Activity registration = registration();
        submit(registration, "44", "7700900125");
        Activity verify = SignUp.next(registration, VerifyCodeIntlActivity.class);

        enterCode(verify, "12345");
        assertEquals(verify.getString(R.string.verif_code_invalid), status(verify));

        enterCode(verify, "111111".equals(code("447700900125")) ? "222222" : "111111");
        Backend.waitFor(() -> verify.getString(R.string.verif_code_wrong).equals(status(verify)));
        assertFalse(SharedPrefrencesUtils.isAccountConfigured(app()));
        assertFalse(verify.isFinishing());
    }

    @Test
    public void emptyNumberIsRefusedOnTheSignUpScreen() throws Exception {
        Activity registration = registration();
        submit(registration, "44", "");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(registration.getString(R.string.invalid_phone_title),
                ((TextView) dialog.findViewById(R.id.aTitle)).getText().toString());
        assertEquals(registration.getString(R.string.invalid_phone_msg),
                ((TextView) dialog.findViewById(R.id.aMessage)).getText().toString());
        assertNull(shadowOf(registration).getNextStartedActivity());
    }

    @Test
    public void domesticNumberIsVerifiedBySendingTheCodeToThePoolNumber() throws Exception {
        Activity registration = registration();
        submit(registration, "91", "9845012345");
        Activity verify = SignUp.next(registration, VerifyCodeActivity.class);
        assertTrue(((TextView) verify.findViewById(R.id.tv_verif_code_desc)).getText().toString()
                .contains(" +91-9845012345."));

        verify.findViewById(R.id.btn_send).performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9220092200", sms.getDestinationAddress());
        assertTrue(sms.getText().contains(code("919845012345")));
        sms.getDeliveryIntent().send(Activity.RESULT_OK);

        Activity verifying = SignUp.next(verify, VerifyingActivity.class);
        Backend.waitFor(() -> SharedPrefrencesUtils.isAccountConfigured(app()));
        assertEquals("91-9845012345", pref("account_username"));
        SignUp.next(verifying, ProfileActivity.class);
    }

    @Test
    public void domesticVerificationsThatFailAreCountedAndTheThirdAsksForAnotherNumber() throws Exception {
        Activity registration = registration();
        submit(registration, "91", "9845012346");
        Activity send = SignUp.next(registration, VerifyCodeActivity.class);
        // The code the app sends by SMS never reaches the server, which holds another.
        Backend.server.accounts.byPhone("919845012346").code = "000000";

        for (int failures = 1; failures <= 3; failures++) {
            send.findViewById(R.id.btn_send).performClick();
            shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDeliveryIntent().send(Activity.RESULT_OK);
            // The verifying screen asks ten times, 2 s apart, before it gives up.
            Activity next = SignUp.next(SignUp.next(send, VerifyingActivity.class),
                    (Class<? extends Activity>) (failures < 3 ? VerifCodeResendActivity.class : ChangePhone.class));
            assertEquals(Math.min(failures, 2), SharedPrefrencesUtils.getFailedRegistrationCounter(app(), "91-9845012346"));
            send = next;
        }
        assertTrue(send.getIntent().getBooleanExtra("registration_failed", false));
        assertEquals(0, SharedPrefrencesUtils.getFailedRegistrationCounter(app(), "91-9845012347"));
    }

    @Test
    public void resendSendsANewCodeThatSignsIn() throws Exception {
        Activity registration = registration();
        submit(registration, "44", "7700900126");
        Activity verify = SignUp.next(registration, VerifyCodeIntlActivity.class);
        View resend = verify.findViewById(R.id.btn_send);
        assertFalse(resend.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(resend.isEnabled());
        resend.performClick();
        Activity again = SignUp.next(verify, VerifyCodeIntlActivity.class);
        assertTrue(verify.isFinishing());

        enterCode(again, code("447700900126"));
        Backend.waitFor(() -> SharedPrefrencesUtils.isAccountConfigured(app()));
    }

    @Test
    public void changedNumberIsTheOneSignedUp() throws Exception {
        Activity registration = registration();
        submit(registration, "44", "7700900127");
        Activity verify = SignUp.next(registration, VerifyCodeIntlActivity.class);

        verify.findViewById(R.id.btn_change_number).performClick();
        Activity change = SignUp.next(verify, ChangePhone.class);
        submit(change, "44", "7700900128");
        enterCode(SignUp.next(change, VerifyCodeIntlActivity.class), code("447700900128"));
        Backend.waitFor(() -> SharedPrefrencesUtils.isAccountConfigured(app()));
        assertEquals("44-7700900128", pref("account_username"));
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String pref(String name) {
        return SharedPrefrencesUtils.getStringSharedPreferences(app(), name);
    }

    /** The code the stand-in "sent" by SMS to the number. */
    private static String code(String phone) {
        return Backend.server.accounts.byPhone(phone).code;
    }

    /** The sign-up screen, as the launcher shows it to a user without an account. */
    private static Activity registration() throws Exception {
        Activity home = SignUp.open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        return SignUp.next(home, RegistrationActivity.class);
    }

    /** Types a number on the sign-up (or change-number) screen and submits it. */
    private static void submit(Activity screen, String countryCode, String number) {
        ((EditText) screen.findViewById(R.id.et_reg_country_code)).setText(countryCode);
        ((EditText) screen.findViewById(R.id.et_reg_phone)).setText(number);
        screen.findViewById(R.id.btn_reg_submit).performClick();
    }

    private static void enterCode(Activity verify, String code) {
        ((EditText) verify.findViewById(R.id.et_verif_code)).setText(code);
        verify.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message under the code field, or "" when none shows. */
    private static String status(Activity verify) {
        LinearLayout status = verify.findViewById(R.id.ll_verif_code_status);
        if (status.getVisibility() != View.VISIBLE || status.getChildCount() == 0) {
            return "";
        }
        return ((TextView) status.getChildAt(0).findViewById(R.id.tvFieldStatus)).getText().toString();
    }

    /** Fills the profile the sign-up goes on to, saves it and returns the group picker that follows. */
    private static Activity createProfile(Activity verify, String group) throws Exception {
        Activity profile = SignUp.next(verify, ProfileActivity.class);
        ((EditText) profile.findViewById(R.id.etGp_Group_Name)).setText(group);
        ((EditText) profile.findViewById(R.id.etGp_Name)).setText("Ann");
        ((EditText) profile.findViewById(R.id.etGp_Email)).setText("ann@example.com");
        profile.findViewById(R.id.btnGp_Done).performClick();
        return SignUp.next(profile, DiscoverActivity.class);
    }
}
