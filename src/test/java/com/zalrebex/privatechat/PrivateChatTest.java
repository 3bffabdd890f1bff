package com.zalrebex.privatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.privatechat.ui.ChatActivity;
import com.zalrebex.privatechat.ui.ChatInfoActivity;
import com.zalrebex.privatechat.ui.DummyChatActivity;
import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.SignUp;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.service.ConnectionManagementService;
import com.zalrebex.replyall.ui.ActivityStreamActivity;
import com.zalrebex.replyall.ui.ForwardActivity;
import com.zalrebex.replyall.ui.InviteStatusActivity;
import com.zalrebex.replyall.ui.SelectContactActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Private chat from the app's screens against the backend stand-in; the other members act through
 * the stand-in's rooms API.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private PrivateGroupManager pgm;

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /** Stops the services as Android does when the app goes, and lets the events thread end with this test's app. */
    @After
    public void stopServices() throws Exception {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
            if (service.get() instanceof ConnectionManagementService) {
                Field events = ConnectionManagementService.class.getDeclaredField("eventsThread");
                events.setAccessible(true);
                ((Thread) events.get(service.get())).join(10000);
            }
        }
    }

    @Test
    public void roomWithTwoContactsIsCreatedAtTheStandIn() throws Exception {
        String bea = member("447700902301"), cal = member("447700902302");
        ChatActivity chat = createRoom("7700902300", "hello both", bea, cal);

        JSONObject room = roomOf(cal);
        assertEquals("n", room.getString("type"));
        assertEquals(phones("447700902300", bea, cal), phones(room.getJSONArray("members")));
        assertEquals(3, pgm.getMembersForGroup(room.getString("url")).size());
        assertNotNull(row(chat, "hello both"));
    }

    @Test
    public void sentMessageReachesTheStandInAndItsAckComesBack() throws Exception {
        String bea = member("447700902311");
        ChatActivity chat = createRoom("7700902310", "hi", bea);

        JSONObject sent = send(chat, "are you there?", bea);
        assertEquals("44-7700902310", sent.getString("from"));
        await(() -> "SUCCESS".equals(pgm.getMessageById(sent.getString("_id")).getStatus()));
        rooms("POST", path(sent.getString("ackUrl")), bea, "type=read");
        await(() -> pgm.getMessageById(sent.getString("_id")).isDelivered());
        await(() -> {
            View mine = row(chat, "are you there?");
            return shown(mine.findViewById(R.id.iv_msg_delivered), mine);
        });
    }

    @Test
    public void messageOfAnotherMemberReachesTheDatabaseAndScreenAndIsAcked() throws Exception {
        String bea = member("447700902321");
        ChatActivity chat = createRoom("7700902320", "hi", bea);
        JSONObject room = roomOf(bea);

        JSONObject posted = new JSONObject(rooms("POST", path(room.getString("messagesUrl")), bea,
                "text=fine+thanks&type=message"));
        await(() -> row(chat, "fine thanks") != null);
        PrivateMessage received = pgm.getMessageById(posted.getString("_id"));
        assertEquals("44-7700902321", received.getFromPhone());
        await(() -> pgm.getMessageById(posted.getString("_id")).isAckd());

        // A text that holds "data: " comes whole through the events stream.
        JSONObject holdingData = new JSONObject(rooms("POST", path(room.getString("messagesUrl")), bea,
                "text=see+data%3A+here&type=message"));
        await(() -> row(chat, "see data: here") != null);
        assertEquals("see data: here", pgm.getMessageById(holdingData.getString("_id")).getMessageText());
    }

    @Test
    public void roomOpenedByAnotherMemberReachesTheUser() throws Exception {
        String bea = member("447700902381");
        SignUp.signUp("44", "7700902380");
        pgm = new PrivateGroupManager(RuntimeEnvironment.getApplication());
        await(() -> services.containsKey(ConnectionManagementService.class.getName()));

        JSONObject room = new JSONObject(rooms("POST", "/rooms/", bea, "members=447700902380&welcomemessage=hello+there&name="));
        await(() -> pgm.getGroup(room.getString("url")) != null
                && pgm.getMembersForGroup(room.getString("url")).size() == 2);
        assertEquals("hello there", pgm.getLatestMessageForGroup(room.getString("url")).getMessageText());
    }

    @Test
    public void pushesOfANewRoomAndOfAMessageStoreThemWhileNoScreenIsInFront() throws Exception {
        String bea = member("447700902401");
        SignUp.signUp("44", "7700902400");
        pgm = new PrivateGroupManager(RuntimeEnvironment.getApplication());
        // The user leaves the app from its activity tab; no events stream runs.
        Robolectric.buildActivity(ActivityStreamActivity.class).setup().pause();

        JSONObject room = new JSONObject(rooms("POST", "/rooms/", bea, "members=447700902400&welcomemessage=hello+there&name="));
        push(new JSONObject().put("type", "newRoom").put("roomUrl", room.getString("url")));
        Backend.waitFor(() -> pgm.getGroup(room.getString("url")) != null);

        JSONObject posted = new JSONObject(rooms("POST", path(room.getString("messagesUrl")), bea,
                "text=fine+thanks&type=message"));
        push(posted);
        Backend.waitFor(() -> pgm.getMessageById(posted.getString("_id")) != null);
        ChatActivity chat = SignUp.open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("group_id", room.getString("url")));
        assertNotNull(row(chat, "fine thanks"));
    }

    /** A privateChat push carrying the payload, as the C2DM service delivers it to the app's receiver. */
    private static void push(JSONObject payload) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.zalrebex.replyall").putExtra("type", "privateChat").putExtra("payload", payload.toString()));
    }

    @Test
    public void roomIsRenamedInRoomInfoByTheNameRules() throws Exception {
        String bea = member("447700902391"), cal = member("447700902392");
        ChatActivity chat = createRoom("7700902390", "hello", bea, cal);
        chat.findViewById(R.id.grp_info).performClick();
        ChatInfoActivity info = SignUp.next(chat, ChatInfoActivity.class);
        String roomId = roomOf(bea).getString("url");

        rename(info, "2team");
        assertEquals("", pgm.getGroup(roomId).getName());
        rename(info, "team_a");
        assertEquals("team_a", pgm.getGroup(roomId).getName());
        assertEquals("team_a", ((TextView) info.findViewById(R.id.chat_info_pvt_name_text)).getText().toString());
    }

    private static void rename(ChatInfoActivity info, String name) {
        info.findViewById(R.id.chat_info_pvt_name_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_confirm)).setText(name);
        dialog.findViewById(R.id.btn_yes_ycd).performClick();
    }

    @Test
    public void memberAddedInRoomInfoJoinsTheRoom() throws Exception {
        String bea = member("447700902331"), cal = member("447700902332"), dan = member("447700902333");
        ChatActivity chat = createRoom("7700902330", "hello", bea, cal);
        chat.findViewById(R.id.grp_info).performClick();
        ChatInfoActivity info = SignUp.next(chat, ChatInfoActivity.class);

        pick(info, new Contact("+" + dan, "Dan"));

        ViewGroup rows = info.findViewById(R.id.chat_info_layout_members);
        await(() -> phones(roomOf(bea).getJSONArray("members")).contains(dan));
        String roomId = roomOf(bea).getString("url");
        await(() -> pgm.getMembersForGroup(roomId).size() == 4 && rows.getChildCount() == 5);
        await(() -> row(chat, "added") != null);
    }

    @Test
    public void memberAddThatFailsInRoomInfoSaysWhyOrEndsItsProgress() throws Exception {
        String bea = member("447700902361"), cal = member("447700902362"), dan = member("447700902363");
        ChatActivity chat = createRoom("7700902360", "hello", bea, cal);
        chat.findViewById(R.id.grp_info).performClick();
        ChatInfoActivity info = SignUp.next(chat, ChatInfoActivity.class);

        pick(info, new Contact("12", "Bad"));
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.aMessage) != null);
        TextView why = ShadowDialog.getLatestDialog().findViewById(R.id.aMessage);
        assertEquals("12 is not a valid mobile number to chat.", why.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        rooms("POST", path(roomOf(bea).getString("membersUrl")) + "/447700902360", bea, "_method=delete");
        pick(info, new Contact("+" + dan, "Dan"));
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dMessage) != null
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps the add row of room info and hands the contact back as the contact picker it opens does. */
    private static void pick(ChatInfoActivity info, Contact contact) {
        ViewGroup rows = info.findViewById(R.id.chat_info_layout_members);
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.private_group_member_list_item_name).performClick();
        Intent picker = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(SelectContactActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(info).receiveResult(picker, 123, new Intent().putExtra("member", contact));
    }

    @Test
    public void memberWhoLeavesIsAnnouncedAndUserLeavesTheRoom() throws Exception {
        String bea = member("447700902341"), cal = member("447700902342");
        ChatActivity chat = createRoom("7700902340", "hello", bea, cal);
        JSONObject room = roomOf(bea);
        rooms("POST", path(room.getString("membersUrl")) + "/" + bea, bea, "_method=delete");
        await(() -> row(chat, "left") != null);

        chat.findViewById(R.id.grp_info).performClick();
        ChatInfoActivity info = SignUp.next(chat, ChatInfoActivity.class);
        info.findViewById(R.id.chat_info_just_leave_chat).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_ynd).performClick();
        await(info::isFinishing);
        assertEquals(phones(cal), phones(roomOf(cal).getJSONArray("members")));
        assertNull(pgm.getGroup(room.getString("url")));
    }

    @Test
    public void postIsForwardedToAContact() throws Exception {
        String bea = member("447700902351");
        SignUp.signUp("44", "7700902350");
        String token = "&token=" + Backend.server.accounts.byPhone(bea).token;
        JSONObject post = call("method=group.getStream&group=Jokes" + token).getJSONArray("list").getJSONObject(0);
        ForwardActivity forward = SignUp.open(new Intent(RuntimeEnvironment.getApplication(), ForwardActivity.class)
                .putExtra("post_id", post.getLong("messageId")).putExtra("group_name", "Jokes")
                .putExtra("post_message", post.getString("text")).putExtra("post_time_stamp", post.getLong("creationTime")));

        ((EditText) forward.findViewById(R.id.multi_auto_tv)).setText("+" + bea + " ");
        forward.findViewById(R.id.btn_send).performClick();
        SignUp.next(forward, InviteStatusActivity.class);
        JSONObject shared = call("method=user.getActivityStream" + token).getJSONArray("list").getJSONObject(0);
        assertEquals(3, shared.getInt("type"));
        assertEquals(post.getLong("messageId"), shared.getJSONObject("message").getLong("messageId"));
    }

    @Test
    public void blankTextIsSentNowhere() throws Exception {
        String bea = member("447700902361"), cal = member("447700902362");
        Activity dummy = newChat("7700902360", bea, cal);
        type(dummy, R.id.edtTxtMessage, R.id.btnSend, "   ");
        assertEquals(dummy.getString(R.string.chat_empty),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        type(dummy, R.id.edtTxtMessage, R.id.btnSend, "hi");
        ChatActivity chat = SignUp.next(dummy, ChatActivity.class);
        type(chat, R.id.EditText_message, R.id.send, " \n ");
        send(chat, "real", bea);

        JSONArray rooms = new JSONArray(rooms("GET", "/rooms/", bea, null));
        assertEquals(1, rooms.length());
        JSONArray messages = rooms.getJSONObject(0).getJSONArray("messages");
        assertEquals(2, messages.length());
        assertEquals("hi", messages.getJSONObject(0).getString("text"));
    }

    @Test
    public void messageWrittenOfflineIsSentWhenTheConnectionReturns() throws Exception {
        String bea = member("447700902371");
        ChatActivity chat = createRoom("7700902370", "hi", bea);
        send(chat, "online", bea);
        ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));

        type(chat, R.id.EditText_message, R.id.send, "offline");
        await(() -> row(chat, "offline") != null);
        long until = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > until);
        assertEquals("IN_PROGRESS", pgm.getLatestMessageForGroup(roomOf(bea).getString("url")).getStatus());
        assertEquals("online", lastMessage(bea).getString("text"));

        shadowOf(cm).setActiveNetworkInfo(network);
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> lastMessage(bea).getString("text").equals("offline"));
    }

    /** Signs the user up and opens the new-chat screen with these contacts as the picker hands them on. */
    private Activity newChat(String number, String... phones) throws Exception {
        SignUp.signUp("44", number);
        pgm = new PrivateGroupManager(RuntimeEnvironment.getApplication());
        ArrayList<Contact> members = new ArrayList<Contact>();
        for (String phone : phones) {
            members.add(new Contact("+" + phone, "M" + phone.substring(9)));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DummyChatActivity.class);
        intent.putParcelableArrayListExtra("member_list", members);
        intent.putExtra("selected_contact_name", members.get(0).getName());
        return SignUp.open(intent);
    }

    /** Creates the room by sending its first text from the new-chat screen; returns the chat it opens. */
    private ChatActivity createRoom(String number, String text, String... phones) throws Exception {
        Activity dummy = newChat(number, phones);
        type(dummy, R.id.edtTxtMessage, R.id.btnSend, text);
        return SignUp.next(dummy, ChatActivity.class);
    }

    private static void type(Activity screen, int field, int button, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
    }

    /** Types and sends a text in the chat and returns it as the member of that phone reads it at the stand-in. */
    private JSONObject send(ChatActivity chat, String text, String phone) throws Exception {
        type(chat, R.id.EditText_message, R.id.send, text);
        await(() -> lastMessage(phone).getString("text").equals(text));
        return lastMessage(phone);
    }

    /** The last message of the one room of that member, as the stand-in lists it to them. */
    private static JSONObject lastMessage(String phone) throws Exception {
        JSONArray list = new JSONArray(rooms("GET", path(roomOf(phone).getString("messagesUrl")), phone, null));
        return list.getJSONObject(list.length() - 1);
    }

    /** The chat row showing that text (own, other's or a room notice), or null. */
    private static View row(ChatActivity chat, String text) {
        ListView list = chat.findViewById(R.id.private_chat_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[] {R.id.row_message, R.id.other_row_message, R.id.tv_notification_message}) {
                TextView view = row.findViewById(id);
                if (shown(view, row) && view.getText().toString().contains(text)) {
                    return row;
                }
            }
        }
        return null;
    }

    private static boolean shown(View view, View row) {
        for (View v = view; v != row; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** Waits as Backend.waitFor does, handing the app's service starts on as Android does. */
    private void await(Callable<Boolean> condition) throws Exception {
        Backend.waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            return condition.call();
        });
    }

    private static Set<String> phones(String... phones) {
        return new HashSet<String>(java.util.Arrays.asList(phones));
    }

    private static Set<String> phones(JSONArray members) throws Exception {
        Set<String> phones = new HashSet<String>();
        for (int i = 0; i < members.length(); i++) {
            phones.add(members.getJSONObject(i).getString("ph").replace("-", ""));
        }
        return phones;
    }

    /** The one room the member of that phone is in, as the stand-in lists it. */
    private static JSONObject roomOf(String phone) throws Exception {
        return new JSONArray(rooms("GET", "/rooms/", phone, null)).getJSONObject(0);
    }

    private static String path(String url) throws Exception {
        return new URL(url).getPath();
    }

    /** Signs up another user at the stand-in and returns the phone. */
    private static String member(String phone) throws Exception {
        call("method=client.register&phone=" + phone);
        call("method=client.verify&phone=" + phone + "&code=" + Backend.server.accounts.byPhone(phone).code);
        return phone;
    }

    /** A method= call to the stand-in; its "success" object. */
    private static JSONObject call(String query) throws Exception {
        return new JSONObject(rooms("GET", "/api?" + query, null, null)).getJSONObject("response").optJSONObject("success");
    }

    /** A request to the stand-in as the user of that phone sends it. */
    private static String rooms(String method, String path, String phone, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (phone != null) {
            c.setRequestProperty("Authorization", "Gupshup " + phone + ":" + Backend.server.accounts.byPhone(phone).token);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
