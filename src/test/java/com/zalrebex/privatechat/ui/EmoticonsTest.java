package com.zalrebex.privatechat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.SignUp;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.service.EmoticonService;
import com.zalrebex.replyall.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Emoticon sets from the server, their install, and their use in chat. */
@RunWith(RobolectricTestRunner.class)
public class EmoticonsTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /**
     * Each test is a fresh install: the display metrics the app works out once per process (and
     * stores as the "res" preference at sign-up) are worked out again.
     */
    @Before
    public void freshProcess() {
        Utils.metrics = null;
    }

    @Test
    public void serviceStoresTheSetsTheUserHasInstalledAndAnnouncesTheUpdate() throws Exception {
        SignUp.signUp("44", "7700900401");
        runEmoticonService(new Intent(RuntimeEnvironment.getApplication(), EmoticonService.class));

        // A new user has the stand-in's first set, "Smileys" (101), installed; "Hearts" (102) is not.
        assertEquals("101 Smileys", rows(DataProvider.URI_PRIVATE_EMOTICON_SETS_INFO, "set_id", "name"));
        assertEquals("[:std:smile:] :) 101, [:std:sad:] :( 101, [:std:wink:] ;) 101, [:std:laugh:] :D 101",
                rows(DataProvider.URI_PRIVATE_EMOTICONS, "emoticon_id", "sms_rep", "sets"));
        assertTrue(rows(DataProvider.URI_PRIVATE_EMOTICON_DATA, "emot_txt", "emoticon_id").contains(":-) [:std:smile:]"));
        assertEquals("[com.zalrebex.emoticons.events.update_started, com.zalrebex.emoticons.events.update_complete]",
                broadcasts().toString());
    }

    @Test
    public void setInstalledFromThePackDetailsShowsItsEmoticonsInTheChatDialog() throws Exception {
        SignUp.signUp("44", "7700900402");
        Activity chat = newChat();
        PopupWindow dialog = openEmoticons(chat);
        dialog.getContentView().findViewById(R.id.btn_add_emoticon).performClick();
        EmoticonShowcaseActivity showcase = SignUp.next(chat, EmoticonShowcaseActivity.class);
        ListView sets = showcase.findViewById(R.id.list);
        Backend.waitFor(() -> sets.getAdapter() != null && sets.getAdapter().getCount() == 2);
        shadowOf(sets).populateItems();
        assertEquals("Hearts", ((TextView) sets.getChildAt(1).findViewById(R.id.pack_name)).getText().toString());
        sets.getChildAt(1).performClick();
        EmoticonSetPackDetails details = SignUp.next(showcase, EmoticonSetPackDetails.class);
        GridView preview = details.findViewById(R.id.emoticon_gridview);
        Backend.waitFor(() -> preview.getAdapter() != null && preview.getAdapter().getCount() == 3);
        assertEquals("Big hearts, kisses and stars", ((TextView) details.findViewById(R.id.emoticon_set_pack_desc)).getText().toString());

        details.findViewById(R.id.btn_download).performClick();
        Backend.waitFor(() -> details.findViewById(R.id.btn_downloaded).getVisibility() == View.VISIBLE);
        runEmoticonService(startedEmoticonService());

        ViewGroup tabs = openEmoticons(chat).getContentView().findViewById(R.id.emoticon_header_layout);
        View hearts = tabs.findViewWithTag("102");
        hearts.performClick();
        GridView grid = tabs.getRootView().findViewById(R.id.gridview2);
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void emoticonPickedInTheDialogIsSentAsItsCodeAndShowsAsItsImageAndComesFirstAfterwards() throws Exception {
        SignUp.signUp("44", "7700900403");
        runEmoticonService(new Intent(RuntimeEnvironment.getApplication(), EmoticonService.class));
        Activity chat = newChat();
        ViewGroup tabs = openEmoticons(chat).getContentView().findViewById(R.id.emoticon_header_layout);
        tabs.findViewWithTag("101").performClick();
        GridView grid = tabs.getRootView().findViewById(R.id.gridview);
        shadowOf(grid).populateItems();
        grid.findViewWithTag("[:std:wink:]").performClick();
        EditText text = chat.findViewById(R.id.edtTxtMessage);
        assertEquals(";) ", text.getText().toString());
        text.append("see you");
        chat.findViewById(R.id.btnSend).performClick();

        // The conversation shows the message with the wink's image over its code.
        ChatActivity conversation = SignUp.next(chat, ChatActivity.class);
        Backend.waitFor(() -> findText(conversation.getWindow().getDecorView(), "[:std:wink:] see you") != null);
        TextView message = findText(conversation.getWindow().getDecorView(), "[:std:wink:] see you");
        ImageSpan[] images = ((Spanned) message.getText()).getSpans(0, 13, ImageSpan.class);
        assertEquals(1, images.length);
        assertEquals(0xF5A623 | 0xFF000000, ((BitmapDrawable) images[0].getDrawable()).getBitmap().getPixel(2, 2));

        // The next time the emoticons open, the recent ones are shown first.
        GridView recent = openEmoticons(conversation).getContentView().findViewById(R.id.gridview2);
        shadowOf(recent).populateItems();
        assertEquals("[:std:wink:]", recent.getChildAt(0).getTag());
    }

    /** The chat screen for a new conversation, opened as the contacts list opens it. */
    private static Activity newChat() throws Exception {
        Contact ann = new Contact("447700900998", "Ann");
        ann.setCnPhone("44-7700900998");
        return SignUp.open(new Intent(RuntimeEnvironment.getApplication(), DummyChatActivity.class)
                .putParcelableArrayListExtra("member_list", new ArrayList<Contact>(Arrays.asList(ann)))
                .putExtra("selected_contact_name", "Ann").putExtra("selected_contact_phone", "447700900998"));
    }

    private static PopupWindow openEmoticons(Activity chat) {
        chat.findViewById(chat instanceof ChatActivity ? R.id.emoticons : R.id.btnEmoticons).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Runs the service as Android would for the intent, then delivers its broadcasts. */
    private static void runEmoticonService(Intent intent) throws Exception {
        Robolectric.buildIntentService(EmoticonService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent startedEmoticonService() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (EmoticonService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError("EmoticonService was not started");
    }

    private static ArrayList<String> broadcasts() {
        ArrayList<String> actions = new ArrayList<String>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction() != null && i.getAction().startsWith("com.zalrebex.emoticons.")) {
                actions.add(i.getAction());
            }
        }
        return actions;
    }

    /** The rows of a table, each as its columns joined by spaces, joined by ", ". */
    private static String rows(android.net.Uri table, String... columns) {
        StringBuilder all = new StringBuilder();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, columns, null, null, "_id");
        while (c.moveToNext()) {
            all.append(all.length() > 0 ? ", " : "");
            for (int i = 0; i < columns.length; i++) {
                all.append(i > 0 ? " " : "").append(c.getString(i));
            }
        }
        c.close();
        return all.toString();
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
