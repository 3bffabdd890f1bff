package com.zalrebex.replyall.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DatabaseHelper's tables in Robolectric's SQLite, reached through the app's content provider. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDataManagerTest {

    @Test
    public void fieldWrittenThroughTheProviderReadsBackAndUpdates() {
        ProfileDataManager pdm = new ProfileDataManager(RuntimeEnvironment.getApplication());
        assertNull(pdm.getField("group_id"));

        pdm.insertOrUpdateField("group_id", "17");
        pdm.insertOrUpdateField("group_id", "42");

        assertEquals("42", pdm.getField("group_id"));
    }
}
