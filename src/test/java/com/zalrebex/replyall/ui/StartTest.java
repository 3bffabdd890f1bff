package com.zalrebex.replyall.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.SignUp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void launcherSendsNewUserToSignUpFromWhichTheTourOpens() throws Exception {
        Activity home = SignUp.open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        assertTrue(home instanceof HomeTabActivity);
        assertTrue(home.isFinishing());

        Activity registration = SignUp.next(home, RegistrationActivity.class);
        registration.findViewById(R.id.tv_reg_tour).performClick();

        SignUp.next(registration, TourActivity.class);
    }
}
