package com.zalrebex.replyall.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import addressbook.AddressBookProvider;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.sync.service.ContactsSyncAdapterService;
import com.zalrebex.privatechat.utils.ResponseUtils;
import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.SignUp;
import com.zalrebex.replyall.SyncHost;
import com.zalrebex.replyall.ui.ContactInfoActivity;
import com.zalrebex.replyall.ui.ContactsActivity;
import com.zalrebex.replyall.ui.InviteStatusActivity;
import com.zalrebex.replyall.ui.TellAFriendActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * Contacts: the phone's address book (its stand-in) synced through the server into the contacts
 * list, search, contact info, adding a number to the address book and inviting a friend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncHost.class)
public class ContactsTest {

    private AddressBookProvider book;

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    /**
     * On a device each test's app is a new process; Robolectric keeps the app's static fields, so
     * the sync service's go back to their start values (no adapter bound to the last test's
     * application, no last sync time), and the address book is registered anew.
     */
    @Before
    public void newProcess() throws Exception {
        book = Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        for (String name : new String[] { "sSyncAdapter", "mContactsStructure" }) {
            Field field = ContactsSyncAdapterService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field last = ContactsSyncAdapterService.class.getDeclaredField("prevSyncTime");
        last.setAccessible(true);
        last.set(null, -1L);
    }

    @Test
    public void syncFromTheAddressBookShowsWhichContactsAreOnTheApp() throws Exception {
        ContactsActivity contacts = synced("7700901501", "7700901502", "7700901503");

        assertEquals("Your contacts are synced.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertEquals("All (2)", text(contacts, R.id.tab_all));
        assertEquals(Arrays.asList("Ann 7700901502", "Bob 7700901503"), names(contacts));
        contacts.findViewById(R.id.tab_onapp).performClick();
        assertEquals("On App (1)", text(contacts, R.id.tab_onapp));
        assertEquals(Arrays.asList("Ann 7700901502"), names(contacts));
    }

    @Test
    public void searchFiltersByNameOrNumberAndAnEmptySearchShowsAll() throws Exception {
        ContactsActivity contacts = synced("7700901511", "7700901512", "7700901513");
        EditText search = (EditText) contacts.findViewById(R.id.searchContacts);

        search.setText("bob");
        assertEquals(Arrays.asList("Bob 7700901513"), names(contacts));
        search.setText("901512");
        assertEquals(Arrays.asList("Ann 7700901512"), names(contacts));
        assertEquals(true, contacts.findViewById(R.id.contacts_btn_cancel).isEnabled());
        contacts.findViewById(R.id.contacts_btn_cancel).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(2, names(contacts).size());
        assertEquals(false, contacts.findViewById(R.id.contacts_btn_cancel).isEnabled());
    }

    @Test
    public void contactInfoTellsAnAppUserFromOneToInvite() throws Exception {
        ContactsActivity contacts = synced("7700901521", "7700901522", "7700901523");

        Activity ann = info(contacts, 1);
        assertEquals("Ann 7700901522", text(ann, R.id.tv_contact_name));
        assertEquals(View.GONE, ann.findViewById(R.id.ll_not_app_user).getVisibility());
        assertEquals(View.VISIBLE, ann.findViewById(R.id.btn_say_hello).getVisibility());
        Activity bob = info(contacts, 2);
        assertEquals(View.VISIBLE, bob.findViewById(R.id.ll_not_app_user).getVisibility());
        assertEquals(View.GONE, bob.findViewById(R.id.btn_say_hello).getVisibility());
    }

    @Test
    public void inviteFromContactInfoSendsTheInviteAndShowsItsStatus() throws Exception {
        ContactsActivity contacts = synced("7700901531", "7700901532", "7700901533");

        Activity bob = info(contacts, 2);
        bob.findViewById(R.id.btn_invite_to_app).performClick();
        TellAFriendActivity tell = SignUp.next(bob, TellAFriendActivity.class);
        tell.findViewById(R.id.send_btn).performClick();
        InviteStatusActivity status = SignUp.next(tell, InviteStatusActivity.class);
        assertEquals("Invitation sent to Bob 7700901533.", text(status, R.id.tv_invite_status));
    }

    @Test
    public void aNumberNotInTheAddressBookIsAddedToItFromContactInfo() throws Exception {
        ContactsActivity contacts = synced("7700901541", "7700901542", "7700901543");
        friend("44-7700901544");
        // A chat member not in the address book: the chat fetches their details first.
        ResponseUtils.fetchDataIfMemberNotExists(contacts, "44-7700901544");
        Activity dan = SignUp.open(new Intent(contacts, ContactInfoActivity.class).putExtra("contact_phone", "44-7700901544"));
        assertEquals(View.VISIBLE, dan.findViewById(R.id.ll_not_in_phone_book).getVisibility());

        dan.findViewById(R.id.btn_add_to_contacts).performClick();
        Intent insert = shadowOf(dan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The phone's contacts app stores the new entry and says so.
        long phoneId = book.add("Dan", insert.getStringExtra("phone"));
        shadowOf(dan).receiveResult(insert, Activity.RESULT_OK, null);
        assertEquals("Dan", text(dan, R.id.tv_contact_name));
        assertEquals(View.GONE, dan.findViewById(R.id.ll_not_in_phone_book).getVisibility());
        assertEquals(phoneId, new GupShupContactManager(dan).getPhoneIdFromPhone("44-7700901544"));
    }

    /**
     * Signs the user up with an address book of a friend on the app, Ann, one who is not, Bob, and
     * one with no number, opens the contacts screen from the home screen's "More" tab and syncs the
     * address book from its menu.
     */
    private ContactsActivity synced(String me, String ann, String bob) throws Exception {
        friend("44-" + ann);
        book.add("Ann " + ann, "+44 " + ann);
        book.add("Bob " + bob, "0" + bob);
        book.add("Cy", null);
        SignUp.signUp("44", me);
        Context app = RuntimeEnvironment.getApplication();
        TabActivity home = SignUp.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        home.getTabHost().setCurrentTabByTag("more");
        // Robolectric's TabHost does not start a tab's screen: it is started from the tab's intent.
        Activity more = SignUp.open(Shadow.<ShadowTabHost.ShadowTabSpec>extract(
                shadowOf(home.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
        ListView items = (ListView) more.findViewById(android.R.id.list);
        items.performItemClick(null, 5, 5);
        final ContactsActivity contacts = SignUp.next(more, ContactsActivity.class);
        contacts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync_contacts));
        runRequestedSync();
        Backend.waitFor(() -> "On App (1)".equals(text(contacts, R.id.tab_onapp)));
        return contacts;
    }

    /**
     * Runs the sync the app requested, as Android's sync manager does: for the authority the
     * adapter's XML names, it binds the adapter and starts it.
     */
    private static void runRequestedSync() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ServiceInfo service = app.getPackageManager().getServiceInfo(
                new ComponentName(app, ContactsSyncAdapterService.class), PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(service.metaData.getInt("android.content.SyncAdapter"));
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
        Account account = AccountManager.get(app).getAccountsByType("com.gupshup.android")[0];
        Bundle extras = ShadowContentResolver.getStatus(account, authority).syncExtras;
        IBinder binder = Robolectric.buildService(ContactsSyncAdapterService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(null, authority, account, extras);
    }

    /** Opens the contact info of the contact on this row of the list, as its bubble menu does. */
    private static Activity info(ContactsActivity contacts, int row) throws Exception {
        Contact contact = (Contact) ((ListView) contacts.findViewById(R.id.messageList)).getItemAtPosition(row);
        Activity info = SignUp.open(new Intent(contacts, ContactInfoActivity.class).putExtra("contact", contact));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return info;
    }

    private static List<String> names(Activity contacts) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = (ListView) contacts.findViewById(R.id.messageList);
        List<String> names = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            names.add(((Contact) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Another phone signs up on the server. */
    private static void friend(String phone) throws Exception {
        post("method=client.register&phone=" + phone);
        post("method=client.verify&phone=" + phone + "&code=" + Backend.server.accounts.byPhone(phone).code);
    }

    private static void post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.server.url() + "/api").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes(StandardCharsets.UTF_8));
        out.close();
        c.getInputStream().close();
    }
}
