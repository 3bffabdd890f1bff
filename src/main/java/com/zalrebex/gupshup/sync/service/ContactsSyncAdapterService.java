/*
 * Exposes a contacts sync adapter to the Android sync framework: onBind lazily creates one shared
 * SyncAdapterImpl and returns its binder, and the framework then calls onPerformSync on a worker
 * thread. Each run checks two running-sync guards and a 30-second start window, then broadcasts a
 * start action, shows a notification and runs ContactsStructure.contactSync. The adapter, the
 * ContactsStructure, the last start time and the running flag all live in static fields, so they
 * are shared by every bind of the service within the process.
 */
package com.zalrebex.gupshup.sync.service;

import android.accounts.Account;
import android.os.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.NotifManager;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.contacts.ContactsStructure;
import com.zalrebex.replyall.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class ContactsSyncAdapterService extends Service {
    private static SyncAdapterImpl sSyncAdapter = null;
    /**
     * Public and static so other code can read whether a contacts sync is running; it is true only
     * around the broadcast, notification and contactSync steps.
     */
    public static AtomicBoolean isSyncing = new AtomicBoolean(false);
    /**
     * Start time in milliseconds of the last sync that actually began; the initial -1 makes the
     * first difference larger than 30000, so the first call always proceeds.
     */
    private static long prevSyncTime = -1;
    private static ContactsStructure mContactsStructure = null;

    private static final class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context mContext;

        public SyncAdapterImpl(Context context) {
            // The second argument asks the framework to auto-initialize the adapter.
            super(context, true);
            mContext = context;
        }

        @Override
        public final void onPerformSync(Account account, Bundle extras, String authority,
                                        ContentProviderClient provider, SyncResult syncResult) {
            try {
                //Prevent two syncs from running
                if (!Utils.checkSyncInProgress(mContext) && !isSyncing.get()) {
                    long currentTime = System.currentTimeMillis();
                    /*
                     * Two syncs are not allowed to start within 30 seconds of each other.
                     * The start time of every sync is kept in a static field and compared
                     * against on the next call.
                     */
                    if ((currentTime - prevSyncTime) < 30000L) {
                        //Remove the Notification if already displayed.
                        NotifManager.removeContactSyncNotification(mContext);
                    } else {
                        // Recorded only when a sync begins, so skipped calls do not push the
                        // window forward: after a start at 0 ms, a call at 20000 ms is skipped and
                        // a call at 31000 ms proceeds.
                        prevSyncTime = currentTime;
                        //Lazy initialization of mContactsStructure.
                        if (mContactsStructure == null) {
                            mContactsStructure = new ContactsStructure(mContext);
                        }
                        if (mContactsStructure != null) {
                            isSyncing.set(true);
                            try {
                                //Sending broadcast that Contact sync has started
                                Intent intent = new Intent();
                                intent.setAction("com.zalrebex.contacts.events.sync_start");
                                mContext.sendBroadcast(intent);
                                NotifManager.showContactSyncNotification(mContext);
                                mContactsStructure.contactSync();
                            } finally {
                                // The running flag is cleared once the sync has finished, even if it threw.
                                isSyncing.set(false);
                            }
                        }
                    }
                }
                // Recorded on every call that reaches this point, including calls where the guards
                // above skipped the sync.
                ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.CONTACT_SYNC_STARTED,
                        "Auto_Sync");
            } catch (OperationCanceledException e) {
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Created once per process and reused, so repeated binds return the same adapter's binder.
        if (sSyncAdapter == null) {
            sSyncAdapter = new SyncAdapterImpl(getApplicationContext());
        }
        IBinder iBinder = sSyncAdapter.getSyncAdapterBinder();
        return iBinder;
    }
}
