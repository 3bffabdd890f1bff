package com.zalrebex.replyall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import backend.PublicBoard;

import com.zalrebex.gupshup.api.DiscoverAPI;
import com.zalrebex.gupshup.api.ProfileAPI;
import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.SignUp;
import com.zalrebex.replyall.obj.Profile;
import com.zalrebex.replyall.utils.RefreshableListView;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * The public stream and its posts, from the screens the app opens, against the backend stand-in:
 * each user follows a group of another user that holds one post with one reply.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicStreamTest {

    private static final Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void postOfAFollowedGroupShowsInTheStreamAndOpensWithItsReplies() throws Exception {
        long post = follower("7700900501", "Anglers", "Pike season opens on Monday");
        Activity stream = stream("Pike season opens on Monday");
        assertTrue(screen(stream).contains("Anglers\njust now\nPike season opens on Monday\n1 Reply\n"));
        assertEquals(PublicBoard.time(post), SharedPrefrencesUtils.getLongSharedPreferences(app(),
                SharedPrefrencesUtils.PUBLIC_CHAT_LATEST_TIMESTAMP));

        PublicMessageViewActivity view = open(stream, "Pike season opens on Monday").get();
        waitForText(view, "Anglers\njust now\nFirst!\n");
        assertTrue(screen(view).contains("Anglers\njust now\nPike season opens on Monday\n1 Reply\n"));

        // The app started again: once the public tab has refreshed, nothing stored counts as unread.
        // (Its screen is resumed but not laid out, so no load-more request races with the refresh.)
        TabActivity home = SignUp.open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        shadowOf(app()).clearBroadcastIntents();
        Robolectric.buildActivity(PublicStreamActivity.class, new Intent(app(), PublicStreamActivity.class)).create().start().resume();
        Backend.waitFor(() -> shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("public_timestamp")));
        assertEquals("Public", ((TextView) Shadow.<ShadowTabHost.ShadowTabSpec>extract(
                shadowOf(home.getTabHost()).getSpecByTag("public")).getIndicatorAsView()).getText().toString());
    }

    @Test
    public void longPressOnAPostOnItsGroupsScreenOpensItsOptions() throws Exception {
        follower("7700900508", "Rowers", "Regatta on the river");
        PublicMessageViewActivity view = open(stream("Regatta on the river"), "Regatta on the river").get();
        view.findViewById(R.id.btnSettings).performClick();
        Activity group = SignUp.next(view, PublicGroupActivity.class);
        waitForText(group, "Regatta on the river");

        View post = row(group, group.findViewById(R.id.listView), "Regatta on the river");
        post.performLongClick();
        assertEquals(View.VISIBLE, post.findViewById(R.id.ll_options_menu).getVisibility());
        post.findViewById(R.id.ll_reply).performClick();
        assertEquals("Regatta on the river", SignUp.next(group, PublicPostReplyActivity.class)
                .getIntent().getStringExtra("post_message"));
    }

    @Test
    public void replyGoesToThePostAndShowsUnderItButAnEmptyReplyIsRefused() throws Exception {
        long post = follower("7700900502", "Hikers", "Trail open again after the storm");
        profile("Fred");
        ActivityController<PublicMessageViewActivity> controller = open(stream("Trail open"), "Trail open");
        PublicMessageViewActivity view = controller.get();
        waitForText(view, "First!");
        view.findViewById(R.id.btnPostReplyImage).performClick();
        controller.pause();
        Activity reply = SignUp.next(view, PublicPostReplyActivity.class);

        reply.findViewById(R.id.send_btn).performClick();
        assertEquals("Please write a message first.", toast());
        assertFalse(reply.isFinishing());

        ((EditText) reply.findViewById(R.id.edtext_message)).append("See you there");
        reply.findViewById(R.id.send_btn).performClick();
        Backend.waitFor(reply::isFinishing);
        assertEquals("First!\n@Hikers See you there\n", PublicBoard.replies(post));

        shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivityForResult().intent,
                shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        controller.resume();
        waitForText(view, "First!\nFred\njust now\n@Hikers See you there\n");
        assertTrue(screen(view).contains("Trail open again after the storm\n2 Replies\n"));
    }

    @Test
    public void repostNeedsTheUsersGroupThenPutsThePostThereAndCountsIt() throws Exception {
        follower("7700900503", "Sailors", "Regatta moved to Saturday");
        PublicMessageViewActivity view = open(stream("Regatta"), "Regatta").get();
        waitForText(view, "First!");
        view.findViewById(R.id.btnRepost).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cbd_btn_yes).performClick();
        Backend.waitFor(() -> "Please create your profile before reposting.".equals(toast()));
        assertFalse(screen(view).contains("Repost"));

        profile("Dana");
        view.findViewById(R.id.btnRepost).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cbd_btn_yes).performClick();
        waitForText(view, "Regatta moved to Saturday\n1 Reply\n | \n1 Repost\n");
        assertEquals("Regatta moved to Saturday <- Sailors\n", PublicBoard.posts("Dana"));
        assertTrue(screen(stream("@Sailors")).contains("Dana\njust now\n @Sailors\nRegatta moved to Saturday\n"));
    }

    @Test
    public void favouriteFromTheStreamIsKnownOnThePostWhereASecondTapTakesItBack() throws Exception {
        long post = follower("7700900504", "Bakers", "Sourdough class on Friday");
        Activity stream = stream("Sourdough");
        row(stream, "Sourdough").findViewById(R.id.iv_favorite).performClick();
        waitForText(stream, "Sourdough class on Friday\n1 Reply\n | \n1 Like\n");
        assertEquals("favs 1, reports 0, external 0", PublicBoard.counts(post));

        PublicMessageViewActivity view = open(stream, "Sourdough").get();
        waitForText(view, "Sourdough class on Friday\n1 Reply\n | \n1 Like\n");
        view.findViewById(R.id.btnFavorite).performClick();
        Backend.waitFor(() -> screen(view).contains("Sourdough class on Friday\n1 Reply\n1 Reply\n"));
        assertEquals("favs 0, reports 0, external 0", PublicBoard.counts(post));
    }

    @Test
    public void reportAbuseIsConfirmedThenSentForThePost() throws Exception {
        long post = follower("7700900505", "Traders", "Cheap watches, message me");
        PublicMessageViewActivity view = open(stream("Cheap watches"), "Cheap watches").get();
        waitForText(view, "First!");
        view.findViewById(R.id.btnPostReply).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_ynd).performClick();
        Backend.waitFor(() -> app().getString(R.string.report_msg_success).equals(toast()));
        assertEquals("favs 0, reports 1, external 0", PublicBoard.counts(post));
    }

    @Test
    public void shareOutsideSendsThePostToTheChosenAppAndTellsTheServer() throws Exception {
        long post = follower("7700900506", "Painters", "Open studio this weekend");
        ResolveInfo mail = new ResolveInfo();
        mail.nonLocalizedLabel = "Mail";
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.name = "org.example.mail.Send";
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "org.example.mail";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        Activity stream = stream("Open studio");
        row(stream, "Open studio").findViewById(R.id.ll_external_options).performClick();
        GridView apps = (GridView) ShadowDialog.getLatestDialog().findViewById(com.lamerman.R.id.activityAppsGridView);
        for (int i = 0; i < apps.getCount(); i++) {
            if ("Mail".equals(((ResolveInfo) apps.getItemAtPosition(i)).loadLabel(app().getPackageManager()))) {
                apps.performItemClick(null, i, i);
            }
        }

        Intent sent = shadowOf(stream).getNextStartedActivity();
        assertEquals("org.example.mail.Send", sent.getComponent().getClassName());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Open studio this weekend"));
        Backend.waitFor(() -> PublicBoard.counts(post).endsWith("external 1"));
    }

    @Test
    public void myLikesAndMyRepliesListWhatTheUserLikedAndReplied() throws Exception {
        long post = follower("7700900507", "Gardeners", "Seed swap at the library");
        profile("Erin");
        Activity stream = stream("Seed swap");
        // Waits at the stand-in: a stream page still on its way can redraw the row without its new like.
        row(stream, "Seed swap").findViewById(R.id.iv_favorite).performClick();
        Backend.waitFor(() -> PublicBoard.counts(post).startsWith("favs 1,"));
        row(stream, "Seed swap").findViewById(R.id.ll_reply).performClick();
        Activity reply = SignUp.next(stream, PublicPostReplyActivity.class);
        ((EditText) reply.findViewById(R.id.edtext_message)).append("Bringing tomatoes");
        reply.findViewById(R.id.send_btn).performClick();
        Backend.waitFor(reply::isFinishing);

        Activity more = SignUp.open(new Intent(app(), MoreActivity.class));
        waitForText(myList(more, 1), "My Likes\nGardeners\njust now\nSeed swap at the library\n");
        waitForText(myList(more, 2), "My Replies\nGardeners\njust now\n@Gardeners Bringing tomatoes\n");
    }

    /** A second repost from My Likes reposts the post then chosen, not the one reposted first. */
    @Test
    public void secondRepostFromMyLikesRepostsThePostChosenNotTheFirstOne() throws Exception {
        long ride = follower("7700900509", "Cyclists", "Group ride at dawn");
        long run = PublicBoard.groupWithPost("Runners", "Park run moved to ten", "First!");
        new DiscoverAPI(app()).joinRoom("-1", "Runners");
        profile("Gail");
        Activity stream = stream("Park run");
        // Waits at the stand-in: a stream page still on its way can redraw a row without its new like.
        row(stream, "Group ride").findViewById(R.id.iv_favorite).performClick();
        Backend.waitFor(() -> PublicBoard.counts(ride).startsWith("favs 1,"));
        row(stream, "Park run").findViewById(R.id.iv_favorite).performClick();
        Backend.waitFor(() -> PublicBoard.counts(run).startsWith("favs 1,"));

        Activity likes = myList(SignUp.open(new Intent(app(), MoreActivity.class)), 1);
        waitForText(likes, "Group ride at dawn");
        for (String text : new String[] {"Group ride at dawn", "Park run moved to ten"}) {
            String before = PublicBoard.posts("Gail");
            View post = row(likes, likes.findViewById(R.id.public_data_list), text);
            post.performLongClick();
            post.findViewById(R.id.post_option_item_repost).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.cbd_btn_yes).performClick();
            Backend.waitFor(() -> !PublicBoard.posts("Gail").equals(before));
        }
        assertEquals("Group ride at dawn <- Cyclists\nPark run moved to ten <- Runners\n", PublicBoard.posts("Gail"));
    }

    /** Signs a user up who follows the group (of another user) with the post and its reply "First!". */
    private static long follower(String phone, String group, String text) throws Exception {
        long post = PublicBoard.groupWithPost(group, text, "First!");
        SignUp.signUp("44", phone);
        new DiscoverAPI(app()).joinRoom("-1", group);
        Backend.waitFor(() -> SharedPrefrencesUtils.getBooleanSharedPreferences(app(), "public_refresh"));
        return post;
    }

    /** Gives the user a profile and so a group of its own, the way the profile screen does. */
    private static void profile(String group) throws Exception {
        Profile profile = new Profile();
        profile.setGroupName(group);
        profile.setName(group);
        new ProfileAPI(app()).createProfile(profile);
        Backend.waitFor(() -> group.equals(SharedPrefrencesUtils.getStringSharedPreferences(app(), "group")));
    }

    /** The public tab's screen, once it shows the text. */
    private static Activity stream(String text) throws Exception {
        Activity stream = SignUp.open(new Intent(app(), PublicStreamActivity.class));
        waitForText(stream, text);
        return stream;
    }

    private static View row(Activity stream, String text) throws Exception {
        return row(stream, ((RefreshableListView) stream.findViewById(R.id.listview)).getRefreshableView(), text);
    }

    private static View row(Activity screen, ListView list, String text) throws Exception {
        screen(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** Taps the stream row with the text and opens the post screen it starts. */
    private static ActivityController<PublicMessageViewActivity> open(Activity stream, String text) throws Exception {
        row(stream, text).performClick();
        Intent intent = shadowOf(stream).getNextStartedActivity();
        assertEquals(PublicMessageViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PublicMessageViewActivity.class, intent).setup();
    }

    /** Picks the entry at the position on the More screen and opens the list it starts. */
    private static Activity myList(Activity more, int position) throws Exception {
        ListView entries = (ListView) more.findViewById(android.R.id.list);
        screen(more);
        entries.performItemClick(entries.getChildAt(position), position, position);
        return SignUp.next(more, PublicDataActivity.class);
    }

    private static void waitForText(Activity activity, String text) throws Exception {
        try {
            Backend.waitFor(() -> screen(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in\n" + screen(activity));
        }
    }

    /** The visible texts of the laid-out screen, one a line. */
    private static String screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return texts(root);
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                sb.append(((TextView) view).getText()).append('\n');
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The text of the latest toast, plain or of the app's own toast view. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return texts(toast.getView()).trim();
    }
}
