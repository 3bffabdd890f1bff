package com.zalrebex.replyall.ui;

import static com.zalrebex.replyall.Backend.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.SignUp;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.obj.dataitem.PublicGroupItemDataModel;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;


import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screen, its photo, the more tab and the settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void profileIsSavedToTheServerAndReadsBackIntoTheScreenAfterAReinstall() throws Exception {
        ProfileActivity create = signUpToProfile("7700900301");
        fill(create, "Ruthgroup", "Ruth", "ruth@example.com", "Knits socks");
        create.findViewById(R.id.rlGp_Gender).performClick();
        Dialog gender = ShadowDialog.getLatestDialog();
        ((RadioButton) gender.findViewById(R.id.gender_female)).setChecked(true);
        gender.findViewById(R.id.btnOk).performClick();
        create.findViewById(R.id.rlGp_Dob).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(1990, 4, 17);
        date.findViewById(R.id.buttonOk).performClick();
        create.findViewById(R.id.btnGp_Done).performClick();
        Backend.waitFor(create::isFinishing);

        JSONObject saved = Backend.server.accounts.byPhone("447700900301").profile;
        assertEquals("Ruth ruth@example.com Female Knits socks",
                saved.get("profileName") + " " + saved.get("email") + " " + saved.get("gender") + " " + saved.get("description"));

        // The app's data is wiped, as by a reinstall; signing in again reads the profile back.
        for (Uri table : new Uri[] {DataProvider.URI_SHARED_PREFERENCE, DataProvider.URI_PUBLIC_GROUP_DETAILS, DataProvider.URI_PROFILE}) {
            RuntimeEnvironment.getApplication().getContentResolver().delete(table, null, null);
        }
        SignUp.signUp("44", "7700900301");
        Backend.waitFor(() -> SharedPrefrencesUtils.getStringSharedPreferences(RuntimeEnvironment.getApplication(), "group").length() > 0);
        ProfileActivity edit = profileScreen();
        assertEquals(getString(R.string.ttl_edit_profile), text(edit, R.id.tvGp_Title));
        assertEquals("Ruthgroup Ruth ruth@example.com Knits socks Female 17 May, 1990", text(edit, R.id.etGp_Group_Name) + " "
                + text(edit, R.id.etGp_Name) + " " + text(edit, R.id.etGp_Email) + " " + text(edit, R.id.etGp_About_Value) + " "
                + text(edit, R.id.tvGp_Gender) + " " + text(edit, R.id.tvGp_Dob));
    }

    @Test
    public void photoPickedOnTheEditScreenIsUploadedAndShown() throws Exception {
        createProfile("7700900302", "Photogroup");
        ListView more = SignUp.<MoreActivity>open(new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class))
                .findViewById(android.R.id.list);
        shadowOf(more).performItemClick(0);
        Activity group = SignUp.next((Activity) more.getContext(), PublicGroupActivity.class);
        group.findViewById(R.id.editProfileButton).performClick();
        ProfileActivity edit = SignUp.next(group, ProfileActivity.class);

        edit.findViewById(R.id.ivGp_Profile_Pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The edit screen does not fill in the email given at sign-up (it reads it from preferences
        // that only the sign-in's user.getInfo writes), so it is typed again.
        ((EditText) edit.findViewById(R.id.etGp_Email)).setText("someone@example.com");
        edit.findViewById(R.id.btnGp_Done).performClick();

        // The group page below shows the photo once the uploaded group image has come back.
        ImageView shown = group.findViewById(R.id.user_profile_image);
        Backend.waitFor(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 20);
        int pixel = ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(5, 5);
        assertEquals(0xCC, Color.blue(pixel), 2);
        assertEquals(0x33, Color.red(pixel), 2);
        assertTrue(Backend.server.accounts.byPhone("447700900302").profile.has("imageUrl"));
    }

    @Test
    public void emptyNameDisablesDoneAndATakenGroupNameKeepsTheScreenOpen() throws Exception {
        ProfileActivity create = signUpToProfile("7700900303");
        fill(create, "Jokes", "Tom", "tom@example.com", "");
        ((EditText) create.findViewById(R.id.etGp_Name)).setText("");
        assertFalse(create.findViewById(R.id.btnGp_Done).isEnabled());

        ((EditText) create.findViewById(R.id.etGp_Name)).setText("Tom");
        create.findViewById(R.id.btnGp_Done).performClick();
        Backend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(getString(R.string.profile_failed_to_create), text(ShadowToast.getLatestToast().getView(), R.id.text));
        assertFalse(create.isFinishing());
        assertFalse(Backend.server.accounts.byPhone("447700900303").profile.has("profileName"));
    }

    @Test
    public void settingsChosenOnTheMoreTabPersist() throws Exception {
        SettingsActivity settings = settingsFromTheMoreTab();
        settings.findViewById(R.id.rl_vibrate).performClick();
        settings.findViewById(R.id.rl_mute).performClick();

        SettingsActivity again = SignUp.open(new Intent(settings, SettingsActivity.class));
        assertTrue(((CheckBox) again.findViewById(R.id.cb_v)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_mall)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_s)).isChecked());
    }

    @Test
    public void eachMuteDurationChosenStoresItsOwnEndTime() throws Exception {
        SettingsActivity settings = settingsFromTheMoreTab();
        settings.findViewById(R.id.rl_mute).performClick();

        long[] hours = {1, 4, 8, 24, 7 * 24};
        for (int i = 0; i < hours.length; i++) {
            settings.findViewById(R.id.ll_disable).performClick();
            long chosen = System.currentTimeMillis();
            shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_menu)).performItemClick(i);
            long muted = SharedPrefrencesUtils.getLongSharedPreferences(settings, "push_mute_timestamp") - chosen;
            assertTrue(muted + " ms for choice " + i, Math.abs(muted - hours[i] * 3600000) < 60000);
        }
    }

    /** With no gender yet, OK in the gender dialog does nothing until a gender is chosen. */
    @Test
    public void genderDialogOkWaitsForAChoice() throws Exception {
        ProfileActivity create = signUpToProfile("7700900304");
        assertEquals("", text(create, R.id.tvGp_Gender));
        create.findViewById(R.id.rlGp_Gender).performClick();
        Dialog gender = ShadowDialog.getLatestDialog();
        gender.findViewById(R.id.btnOk).performClick();
        assertTrue(gender.isShowing());

        ((RadioButton) gender.findViewById(R.id.gender_male)).setChecked(true);
        gender.findViewById(R.id.btnOk).performClick();
        assertFalse(gender.isShowing());
        assertEquals("Male", text(create, R.id.tvGp_Gender));
    }

    /** Listing the followers of the user's group from the More tab keeps the joined groups and stores none of theirs as joined. */
    @Test
    public void followersListedFromTheMoreTabAreNotStoredAsJoinedGroups() throws Exception {
        createProfile("7700900305", "Quilts305");
        String me = Backend.server.accounts.byPhone("447700900305").token;
        String jokes = call("method", "groups.search", "token", me, "query", "Jokes").getJSONObject("response")
                .getJSONObject("success").getJSONArray("list").getJSONObject(0).getJSONObject("group").getString("id");
        call("method", "group.join", "token", me, "groupId", jokes);
        String follower = Backend.friend("447700900306", "Kayaks306");
        String theirs = call("method", "groups.search", "token", follower, "query", "Kayaks306").getJSONObject("response")
                .getJSONObject("success").getJSONArray("list").getJSONObject(0).getJSONObject("group").getString("id");
        call("method", "group.join", "token", follower, "group", "Quilts305");
        // The explore tab stores the joined groups in the local DB.
        SignUp.open(new Intent(RuntimeEnvironment.getApplication(), ExploreActivity.class));
        GroupDataManager groups = new GroupDataManager(RuntimeEnvironment.getApplication());
        Backend.waitFor(() -> groups.getGroup(jokes) != null && groups.getGroup(jokes).isMember() == 1);

        MoreActivity more = SignUp.open(new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
        shadowOf((ListView) more.findViewById(android.R.id.list)).performItemClick(3);
        ListView followers = SignUp.next(more, PublicDataActivity.class).findViewById(R.id.public_data_list);
        Backend.waitFor(() -> followers.getAdapter().getItem(0) != null);
        assertEquals("Kayaks306", ((PublicGroupItemDataModel) followers.getAdapter().getItem(0)).getGroupName());
        assertEquals(1, groups.getGroup(jokes).isMember());
        assertTrue(groups.getGroup(theirs) == null || groups.getGroup(theirs).isMember() == 0);
    }

    /** The settings screen, opened from its row on the More tab. */
    private static SettingsActivity settingsFromTheMoreTab() throws Exception {
        MoreActivity more = SignUp.open(new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
        shadowOf((ListView) more.findViewById(android.R.id.list)).performItemClick(6);
        return SignUp.next(more, SettingsActivity.class);
    }

    /** Signs +44 number up and opens the profile screen the app hands on to. */
    private static ProfileActivity signUpToProfile(String number) throws Exception {
        SignUp.signUp("44", number);
        return profileScreen();
    }

    /** Opens the profile screen the app started last. */
    private static ProfileActivity profileScreen() throws Exception {
        final Intent[] profile = new Intent[1];
        Backend.waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (ProfileActivity.class.getName().equals(i.getComponent().getClassName())) {
                    profile[0] = i;
                }
            }
            return profile[0] != null;
        });
        return SignUp.open(profile[0]);
    }

    private static void createProfile(String number, String group) throws Exception {
        ProfileActivity create = signUpToProfile(number);
        fill(create, group, "Someone", "someone@example.com", "");
        create.findViewById(R.id.btnGp_Done).performClick();
        Backend.waitFor(create::isFinishing);
    }

    private static void fill(Activity profile, String group, String name, String email, String about) {
        ((EditText) profile.findViewById(R.id.etGp_Group_Name)).setText(group);
        ((EditText) profile.findViewById(R.id.etGp_Name)).setText(name);
        ((EditText) profile.findViewById(R.id.etGp_Email)).setText(email);
        ((EditText) profile.findViewById(R.id.etGp_About_Value)).setText(about);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
