package com.zalrebex.replyall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.SignUp;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void newUserSignsUpWithNumberAndCodeAndGetsAnAccount() throws Exception {
        SignUp.signUp("44", "7700900123");

        String token = SharedPrefrencesUtils.getStringSharedPreferences(RuntimeEnvironment.getApplication(), "token");
        assertNotNull(token);
        assertEquals(Backend.server.accounts.byPhone("447700900123").token, token);
    }
}
