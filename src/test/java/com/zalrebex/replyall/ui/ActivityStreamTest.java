package com.zalrebex.replyall.ui;

import static com.zalrebex.replyall.Backend.call;
import static com.zalrebex.replyall.Backend.friend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.SignUp;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;


import org.json.JSONObject;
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

@RunWith(RobolectricTestRunner.class)
public class ActivityStreamTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    private static String firstPostId(String token, String text) throws Exception {
        return call("method", "messages.search", "token", token, "query", text).getJSONObject("response")
                .getJSONObject("success").getJSONArray("list").getJSONObject(0).getJSONObject("message").getString("messageId");
    }

    /** The screen that the home screen's current tab holds. */
    private static Intent currentTab(TabActivity home) {
        return Shadow.<ShadowTabHost.ShadowTabSpec>extract(shadowOf(home.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
    }

    /** The home screen from the launcher with its activity tab tapped, and that tab's screen, started as its TabHost starts it. */
    private static ActivityController<ActivityStreamActivity> openStream() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TabActivity home = SignUp.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        home.getTabHost().setCurrentTabByTag("activity");
        Intent tab = currentTab(home);
        assertEquals(ActivityStreamActivity.class.getName(), tab.getComponent().getClassName());
        ActivityController<ActivityStreamActivity> stream = Robolectric.buildActivity(ActivityStreamActivity.class, tab).setup();
        layout(stream.get());
        return stream;
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static ListView list(Activity stream) {
        return ((ActivityStreamActivity) stream).mRefreshableListView.getRefreshableView();
    }

    /** The texts of the row at the position, as the list shows it. */
    private static String row(Activity stream, int position) {
        layout(stream);
        ListView list = list(stream);
        StringBuilder text = new StringBuilder();
        texts(list.getAdapter().getView(position, null, list), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private static int rows(Activity stream) {
        return ((ActivityStreamActivity) stream).mActivityStreamAdapter.getSize();
    }

    /** Drags the list down from its top and lets go, as a finger pulls to refresh. */
    private static void pull(Activity stream) {
        View view = ((ActivityStreamActivity) stream).mRefreshableListView;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {10, 200, 400, 400};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
        }
    }

    /** A push message, as the C2DM service delivers it to the app's receiver. */
    private static void push(String type) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.zalrebex.replyall").putExtra("type", type).putExtra("timestamp", "" + System.currentTimeMillis()));
    }

    /** Taps the row at the position and returns the screen it starts. */
    private static Intent tap(Activity stream, int position) {
        ListView list = list(stream);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(stream).getNextStartedActivityForResult().intent;
    }

    @Test
    public void streamShowsWhatTheStandInHoldsForTheUser() throws Exception {
        String friend = friend("447700901301", "Kites1301");
        SignUp.signUp("44", "7700901302");
        call("method", "group.invite", "token", friend, "group", "Kites1301", "phone", "44-7700901302");

        Activity stream = openStream().get();

        Backend.waitFor(() -> rows(stream) == 1);
        assertTrue(row(stream, 0), row(stream, 0).contains("+447700901301 invited you to join Kites1301"));
    }

    @Test
    public void pullToRefreshBringsANewerItem() throws Exception {
        String friend = friend("447700901311", "Kites1311");
        SignUp.signUp("44", "7700901312");
        call("method", "group.invite", "token", friend, "group", "Kites1311", "phone", "44-7700901312");
        Activity stream = openStream().get();
        Backend.waitFor(() -> rows(stream) == 1);

        call("method", "message.share", "token", friend, "msgId", firstPostId(friend, "Monsoon"), "phone", "44-7700901312");
        pull(stream);

        Backend.waitFor(() -> rows(stream) == 2);
        assertTrue(row(stream, 0), row(stream, 0).contains("+447700901311 shared a post with you"));
    }

    @Test
    public void tappingARowOpensItsPostOrGroup() throws Exception {
        String friend = friend("447700901321", "Kites1321");
        SignUp.signUp("44", "7700901322");
        String post = firstPostId(friend, "Monsoon");
        call("method", "group.invite", "token", friend, "group", "Kites1321", "phone", "44-7700901322");
        Thread.sleep(5);
        call("method", "message.share", "token", friend, "msgId", post, "phone", "44-7700901322");
        Activity stream = openStream().get();
        Backend.waitFor(() -> rows(stream) == 2);

        Intent share = tap(stream, 0);
        assertEquals(PublicMessageViewActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(Long.parseLong(post), share.getLongExtra("post_id", 0));
        Intent invite = tap(stream, 1);
        assertEquals(ExploreGroupViewActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("Kites1321", invite.getStringExtra("group_name"));
    }

    @Test
    public void anEventWithNoScreenInFrontRaisesANotificationThatOpensTheTabItsTypeNames() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String friend = friend("447700901331", "Kites1331");
        SignUp.signUp("44", "7700901332");
        openStream().pause();
        call("method", "group.invite", "token", friend, "group", "Kites1331", "phone", "44-7700901332");
        Thread.sleep(5);

        push("group.invite.to.mc");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Backend.waitFor(() -> shadowOf(notifications).size() == 1);
        android.app.Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("1 new update", shadowOf(notification).getContentText());
        TabActivity home = SignUp.open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(ActivityStreamActivity.class.getName(), currentTab(home).getComponent().getClassName());

        push("group.post");

        Backend.waitFor(() -> shadowOf(notifications).size() == 2);
        android.app.Notification post = shadowOf(notifications).getNotification(1003);
        assertEquals("1 new group post", shadowOf(post).getContentText());
        home = SignUp.open(shadowOf(post.contentIntent).getSavedIntent());
        assertEquals(PublicStreamActivity.class.getName(), currentTab(home).getComponent().getClassName());
    }

    @Test
    public void scrollingToTheEndLoadsOlderItems() throws Exception {
        String friend = friend("447700901341", "Kites1341");
        SignUp.signUp("44", "7700901342");
        for (int i = 0; i < 16; i++) {
            call("method", "group.invite", "token", friend, "group", "Kites1341", "phone", "44-7700901342");
        }
        Activity stream = openStream().get();
        Backend.waitFor(() -> rows(stream) == 15);

        list(stream).setSelection(15);
        layout(stream);

        Backend.waitFor(() -> rows(stream) == 16);
    }

    @Test
    public void anEmptyStreamShowsNoRowsAndNoLoadingRow() throws Exception {
        SignUp.signUp("44", "7700901352");

        Activity stream = openStream().get();

        Backend.waitFor(() -> list(stream).getAdapter().getCount() == 0);
    }

    @Test
    public void withNoConnectionTheStreamSaysSoAndAPullEnds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SignUp.signUp("44", "7700901362");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Activity stream = openStream().get();
        assertEquals(app.getString(R.string.generic_msg_tap_to_connect) + "|", row(stream, 0));

        pull(stream);
        View pullHeader = ((ActivityStreamActivity) stream).mRefreshableListView.getChildAt(0);
        assertEquals(View.VISIBLE, pullHeader.getVisibility());
        Backend.waitFor(() -> pullHeader.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.no_connection_toast),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aPromotionPushAsksOnTheActivityTabForAPost() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SignUp.signUp("44", "7700901372");
        push("PROMOTION");
        Backend.waitFor(() -> SharedPrefrencesUtils.getBooleanSharedPreferences(app, "show_promo_dialog"));

        Activity stream = openStream().get();
        Dialog promo = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            promo = dialog.findViewById(R.id.btn_yes_ynd) != null ? dialog : promo;
        }
        promo.findViewById(R.id.btn_yes_ynd).performClick();

        assertEquals(PublicPostFormActivity.class.getName(), shadowOf(stream).getNextStartedActivity().getComponent().getClassName());
        assertFalse(promo.isShowing());
    }
}
