package com.zalrebex.replyall.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.zalrebex.replyall.R;

/**
 * Asks Android to run the contact sync of ContactsSyncAdapterService now, for the address book's
 * authority its sync-adapter XML names. The app's account is added first when the phone has none,
 * with its sync turned on.
 */
public final class SyncContacts {

	private final Context mContext;
	private final String mSyncType;

	public SyncContacts(Context context, String syncType) {
		mContext = context;
		mSyncType = syncType;
	}

	public final void fireSync() {
		AccountManager am = AccountManager.get(mContext);
		Account[] accounts = am.getAccountsByType("com.gupshup.android");
		Account account;
		if (accounts.length > 0) {
			account = accounts[0];
		} else {
			account = new Account(mContext.getString(R.string.app_name), "com.gupshup.android");
			am.addAccountExplicitly(account, null, null);
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		}
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		extras.putString("sync_type", mSyncType);
		ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
	}
}
