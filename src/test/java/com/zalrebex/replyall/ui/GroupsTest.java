package com.zalrebex.replyall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.SignUp;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Groups: discover after sign-up, the explore tab, search, a group's page with join and leave,
 * posting to one's own group and reposting to it, inviting to it, the group name check and the
 * group image.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void featuredGroupJoinedAfterSignUpIsAmongTheJoinedGroups() throws Exception {
        DiscoverActivity discover = signUpToDiscover("7700900601", "Hikers601");
        // Every featured group comes ticked; the user keeps Jokes only.
        row(discover, R.id.list_discover, R.id.ra_discover_row_text, "DailyNews")
                .findViewById(R.id.ra_discover_row_join_btn).performClick();
        discover.findViewById(R.id.btn_skip).performClick();
        SignUp.next(discover, HomeTabActivity.class);

        Activity myGroups = myGroups("Hikers601");
        ListView joined = (ListView) myGroups.findViewById(R.id.public_data_list);
        assertNotNull(shown(myGroups, joined, R.id.ra_public_data_row_text, "Jokes"));
        assertNull(shown(myGroups, joined, R.id.ra_public_data_row_text, "DailyNews"));
    }

    @Test
    public void joinedGroupIsLeftFromItsPage() throws Exception {
        ExploreGroupViewActivity page = openFeatured(exploreTab("7700900602", "Hikers602"), "Jokes");
        final TextView subscribe = (TextView) page.findViewById(R.id.explore_grp_btn_subscribe);
        assertEquals("Joined", subscribe.getText().toString());

        subscribe.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_ynd).performClick();
        Backend.waitFor(() -> "Join".equals(subscribe.getText().toString()));
        Activity myGroups = myGroups("Hikers602");
        assertNull(shown(myGroups, (ListView) myGroups.findViewById(R.id.public_data_list),
                R.id.ra_public_data_row_text, "Jokes"));
    }

    /** A joined featured group's row on the explore tab shows its joined button, to leave it by. */
    @Test
    public void joinedGroupsRowOnTheExploreListShowsItsJoinedButton() throws Exception {
        ExploreActivity explore = exploreTab("7700900612", "Hikers612");
        ListView featured = (ListView) ((ViewPager) explore.findViewById(R.id.viewpager)).getChildAt(0);
        View jokes = row(explore, featured, R.id.groupName, "Jokes");
        assertEquals(View.VISIBLE, jokes.findViewById(R.id.joined_room).getVisibility());
    }

    @Test
    public void postToOwnGroupComesBackInItsStream() throws Exception {
        ActivityController<PublicGroupActivity> group = ownGroup(exploreTab("7700900603", "Hikers603"));
        group.get().findViewById(R.id.newPostContainer).performClick();
        PublicPostFormActivity form = SignUp.next(group.get(), PublicPostFormActivity.class);
        ((EditText) form.findViewById(R.id.content_gupshup_form_message)).setText("Up the ridge by nine");
        form.findViewById(R.id.content_gupshup_form_send).performClick();
        Backend.waitFor(form::isFinishing);

        group.pause().resume();
        row(group.get(), R.id.listView, R.id.tv_post_message, "Up the ridge by nine");
    }

    @Test
    public void postOnAGroupPageIsRepostedToOwnGroup() throws Exception {
        ExploreActivity explore = exploreTab("7700900609", "Hikers609");
        ExploreGroupViewActivity page = openFeatured(explore, "DailyNews");
        row(page, R.id.explore_grp_list, R.id.last_post_msg, "Monsoon arrives early this year, say forecasters.")
                .performLongClick();
        row(page, R.id.explore_grp_list, R.id.last_post_msg, "Monsoon arrives early this year, say forecasters.")
                .findViewById(R.id.option_repost).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cbd_btn_yes).performClick();
        Backend.waitFor(() -> page.getString(R.string.msg_txt_reposted_public).concat(" Hikers609")
                .equals(ShadowToast.getTextOfLatestToast()));

        ActivityController<PublicGroupActivity> group = ownGroup(explore);
        row(group.get(), R.id.listView, R.id.tv_post_message, "Monsoon arrives early this year, say forecasters.");
    }

    @Test
    public void replyToAPostOnAGroupPageShowsThePostsText() throws Exception {
        ExploreGroupViewActivity page = openFeatured(exploreTab("7700900611", "Hikers611"), "DailyNews");
        row(page, R.id.explore_grp_list, R.id.last_post_msg, "Monsoon arrives early this year, say forecasters.")
                .performLongClick();
        row(page, R.id.explore_grp_list, R.id.last_post_msg, "Monsoon arrives early this year, say forecasters.")
                .findViewById(R.id.option_reply).performClick();

        PublicPostReplyActivity reply = SignUp.next(page, PublicPostReplyActivity.class);
        assertEquals("Monsoon arrives early this year, say forecasters.",
                ((TextView) reply.findViewById(R.id.public_post_message)).getText().toString());
    }

    /** A tap on the first post of a group's page opens that post, not the one below it. */
    @Test
    public void tapOnAPostOfAGroupPageOpensThatPost() throws Exception {
        ActivityController<PublicGroupActivity> group = ownGroup(exploreTab("7700900613", "Hikers613"));
        for (String text : new String[] {"Camp by the lake", "Back down by noon"}) {
            group.get().findViewById(R.id.newPostContainer).performClick();
            PublicPostFormActivity form = SignUp.next(group.get(), PublicPostFormActivity.class);
            ((EditText) form.findViewById(R.id.content_gupshup_form_message)).setText(text);
            form.findViewById(R.id.content_gupshup_form_send).performClick();
            Backend.waitFor(form::isFinishing);
        }
        group.pause().resume();
        ListView posts = (ListView) group.get().findViewById(R.id.listView);
        row(group.get(), posts, R.id.tv_post_message, "Camp by the lake");
        View first = posts.getChildAt(1); // below the group's header
        // The post's own tap names its post; the list's item click must open the same one.
        shadowOf(group.get()).clearNextStartedActivities();
        first.performClick();
        long postId = shadowOf(group.get()).getNextStartedActivity().getLongExtra("post_id", -1);

        posts.performItemClick(first, 1, 1);
        Intent opened = shadowOf(group.get()).getNextStartedActivity();
        assertEquals(PublicMessageViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(postId, opened.getLongExtra("post_id", -1));
    }

    @Test
    public void inviteFromOwnGroupIsSentToTheNumberTyped() throws Exception {
        ActivityController<PublicGroupActivity> group = ownGroup(exploreTab("7700900610", "Hikers610"));
        row(group.get(), R.id.listView, R.id.groupTitle, "Hikers610").findViewById(R.id.inviteButton).performClick();
        InviteFriendsActivity invite = SignUp.next(group.get(), InviteFriendsActivity.class);
        ((EditText) invite.findViewById(R.id.contacts_selector)).setText("+447700900123");
        invite.findViewById(R.id.send_btn).performClick();

        InviteStatusActivity status = SignUp.next(invite, InviteStatusActivity.class);
        assertEquals("Invited 1 contact(s).", ((TextView) status.findViewById(R.id.tv_invite_status)).getText().toString());
    }

    @Test
    public void searchFindsAGroupByPartOfItsName() throws Exception {
        SignUp.signUp("44", "7700900604");
        ExploreActivity explore = SignUp.open(new Intent(RuntimeEnvironment.getApplication(),
                ExploreActivity.class));
        explore.findViewById(R.id.etExploreSearch).performClick();
        SearchGupshupActivity search = SignUp.next(explore, SearchGupshupActivity.class);
        ((EditText) search.findViewById(R.id.search_text_box_discover)).setText("joke");
        search.findViewById(R.id.search_button_discover).performClick();

        row(search, R.id.search_list_view, R.id.groupName, "Jokes");
        assertNull(shown(search, (ListView) search.findViewById(R.id.search_list_view), R.id.groupName, "DailyNews"));
    }

    @Test
    public void withNoConnectionDiscoverJoinsNothingAndStays() throws Exception {
        DiscoverActivity discover = signUpToDiscover("7700900605", "Hikers605");
        ConnectivityManager cm = (ConnectivityManager) discover.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        discover.findViewById(R.id.btn_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(discover.isFinishing());
        assertNull(shadowOf(discover).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity myGroups = myGroups("Hikers605");
        assertNull(shown(myGroups, (ListView) myGroups.findViewById(R.id.public_data_list),
                R.id.ra_public_data_row_text, "Jokes"));
    }

    @Test
    public void blankPostIsNotSent() throws Exception {
        SignUp.signUp("44", "7700900606");
        PublicPostFormActivity form = SignUp.open(new Intent(RuntimeEnvironment.getApplication(),
                PublicPostFormActivity.class));
        View send = form.findViewById(R.id.content_gupshup_form_send);
        ((EditText) form.findViewById(R.id.content_gupshup_form_message)).setText("   ");
        assertFalse(send.isEnabled());

        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.post_send_message_error), ((TextView) ShadowToast
                .getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void takenGroupNameIsRefusedOnTheProfileScreen() throws Exception {
        SignUp.signUp("44", "7700900607");
        ProfileActivity profile = SignUp.next(Robolectric.buildActivity(Activity.class).get(), ProfileActivity.class);
        final View done = profile.findViewById(R.id.btnGp_Done);
        fillProfile(profile, "jokes");
        assertTrue(done.isEnabled());
        profile.onFocusChange(profile.findViewById(R.id.etGp_Group_Name), false);
        Backend.waitFor(() -> !done.isEnabled());

        ((EditText) profile.findViewById(R.id.etGp_Group_Name)).setText("Hikers607");
        profile.onFocusChange(profile.findViewById(R.id.etGp_Group_Name), false);
        Backend.waitFor(done::isEnabled);
    }

    @Test
    public void photoChosenOnTheProfileBecomesTheGroupImage() throws Exception {
        SignUp.signUp("44", "7700900608");
        ProfileActivity profile = SignUp.next(Robolectric.buildActivity(Activity.class).get(), ProfileActivity.class);
        fillProfile(profile, "Hikers608");
        profile.findViewById(R.id.ivGp_Profile_Pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("data", photo));
        shadowOf(profile).clearNextStartedActivities();
        profile.findViewById(R.id.btnGp_Done).performClick();

        final File cached = new File(profile.getCacheDir(), "profilepic.jpg");
        Backend.waitFor(cached::exists);
        String groupId = SharedPrefrencesUtils.getStringSharedPreferences(profile, "group_id");
        String url = new GroupDataManager(profile).getGroup(groupId).getImageUrl();
        assertTrue(url, url.startsWith(Backend.server.url() + "/images/"));
    }

    /** Signs up, creates the profile with its group, and returns Discover once it lists the featured groups. */
    private static DiscoverActivity signUpToDiscover(String number, String group) throws Exception {
        SignUp.signUp("44", number);
        // Started activities are recorded app-wide, so any activity can be asked for the next one.
        ProfileActivity profile = SignUp.next(Robolectric.buildActivity(Activity.class).get(), ProfileActivity.class);
        fillProfile(profile, group);
        profile.findViewById(R.id.btnGp_Done).performClick();
        DiscoverActivity discover = SignUp.next(profile, DiscoverActivity.class);
        row(discover, R.id.list_discover, R.id.ra_discover_row_text, "Jokes");
        return discover;
    }

    /** A new user's home screen, opened at the explore tab, after joining the featured groups offered. */
    private static ExploreActivity exploreTab(String number, String group) throws Exception {
        DiscoverActivity discover = signUpToDiscover(number, group);
        discover.findViewById(R.id.btn_skip).performClick();
        // The tabs' activities do not run inside the TabActivity here, so the tab is opened alone;
        // it is shown once it has fetched the joined groups (the user's own among them), so the
        // featured rows it then loads know which groups are joined.
        ActivityController<ExploreActivity> explore = Robolectric.buildActivity(ExploreActivity.class,
                new Intent(SignUp.next(discover, HomeTabActivity.class), ExploreActivity.class)).create();
        final String ownGroup = SharedPrefrencesUtils.getStringSharedPreferences(explore.get(), "group_id");
        Backend.waitFor(() -> Cache.contains(ownGroup));
        return explore.start().resume().visible().get();
    }

    /** Taps the group on the explore tab's featured page and returns the group's page. */
    private static ExploreGroupViewActivity openFeatured(ExploreActivity explore, String name) throws Exception {
        ListView featured = (ListView) ((ViewPager) explore.findViewById(R.id.viewpager)).getChildAt(0);
        row(explore, featured, R.id.groupName, name).performClick();
        return SignUp.next(explore, ExploreGroupViewActivity.class);
    }

    /** The user's own group, opened from the explore tab's menu. */
    private static ActivityController<PublicGroupActivity> ownGroup(ExploreActivity explore) {
        shadowOf(explore).clickMenuItem(R.id.action_open_group);
        return Robolectric.buildActivity(PublicGroupActivity.class, shadowOf(explore).getNextStartedActivity()).setup();
    }

    private static void fillProfile(ProfileActivity profile, String group) {
        ((EditText) profile.findViewById(R.id.etGp_Group_Name)).setText(group);
        ((EditText) profile.findViewById(R.id.etGp_Name)).setText("Hiker");
        ((EditText) profile.findViewById(R.id.etGp_Email)).setText("hiker@example.com");
    }

    /** The joined groups as the More tab's "my groups" lists them, once it shows the user's own group. */
    private static Activity myGroups(String ownGroup) throws Exception {
        MoreActivity more = SignUp.open(new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
        ListView items = (ListView) more.findViewById(android.R.id.list);
        items.performItemClick(null, 4, 4);
        Activity groups = SignUp.next(more, PublicDataActivity.class);
        row(groups, R.id.public_data_list, R.id.ra_public_data_row_text, ownGroup);
        return groups;
    }

    private static View row(Activity activity, int listId, int textId, String text) throws Exception {
        return row(activity, (ListView) activity.findViewById(listId), textId, text);
    }

    /** Waits until the list shows a row whose view textId reads text, and returns that row. */
    private static View row(final Activity activity, final ListView list, final int textId, final String text)
            throws Exception {
        final View[] found = new View[1];
        Backend.waitFor(() -> (found[0] = shown(activity, list, textId, text)) != null);
        return found[0];
    }

    /** Lays the screen out and returns the list's row whose view textId reads text, or null. */
    private static View shown(Activity activity, ListView list, int textId, String text) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
