package com.zalrebex.replyall;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Test support: Robolectric's ContentResolver with the one sync query it lacks. Robolectric only
 * records requested syncs; a test runs a requested sync itself, at once, so none is ever left
 * pending. Use with @Config(shadows = SyncHost.class).
 */
@Implements(ContentResolver.class)
public class SyncHost extends ShadowContentResolver {

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }
}
