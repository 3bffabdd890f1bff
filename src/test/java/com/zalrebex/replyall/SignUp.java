package com.zalrebex.replyall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: screens the app hands on to, and a user signed up the way a person does it, from the
 * launcher through the international path (number, then the code the stand-in "sent").
 */
public final class SignUp {

    /** Builds and shows the activity an intent names, as Android would. */
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start another one of the given class, and opens it. */
    public static <T extends Activity> T next(final Activity from, final Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        Backend.waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            while (i != null && !type.getName().equals(i.getComponent().getClassName())) {
                i = shadowOf(from).getNextStartedActivity();
            }
            started[0] = i;
            return i != null;
        });
        return open(started[0]);
    }

    /**
     * Signs up +countryCode number from the launcher and returns, once the account is stored, the
     * verify-code screen (which goes on to the profile).
     */
    public static Activity signUp(String countryCode, String number) throws Exception {
        Activity home = open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Activity registration = next(home, com.zalrebex.replyall.ui.RegistrationActivity.class);
        ((EditText) registration.findViewById(R.id.et_reg_country_code)).setText(countryCode);
        ((EditText) registration.findViewById(R.id.et_reg_phone)).setText(number);
        registration.findViewById(R.id.btn_reg_submit).performClick();
        Activity verify = next(registration, com.zalrebex.replyall.ui.VerifyCodeIntlActivity.class);
        String code = Backend.server.accounts.byPhone(countryCode + number).code;
        ((EditText) verify.findViewById(R.id.et_verif_code)).setText(code);
        verify.findViewById(R.id.btn_submit).performClick();
        Backend.waitFor(() -> SharedPrefrencesUtils.isAccountConfigured(RuntimeEnvironment.getApplication()));
        return verify;
    }
}
