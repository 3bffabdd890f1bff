/*
 * Supplies the two pages of an explore ViewPager: a "Featured" list backed by a DiscoverAdapter,
 * and a "Contacts" page listing the user's contacts from the GupShup friends cursor, each shown
 * with the public group tied to that contact's phone. The constructor registers one DiscoverAPI
 * listener. It shows toasts for failed joins and refreshes the contacts adapter on success. The
 * join and leave buttons in each contact row call that same DiscoverAPI, so their results come
 * back through this listener. instantiateItem builds each page when the pager asks for it, and
 * finishUpdate refreshes the contacts list after every pager update.
 */
package com.zalrebex.replyall.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.DiscoverAPI;
import com.zalrebex.gupshup.sync.gson.SyncedPhone;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactPhotoLoader;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.dataitem.DiscoverDataItem;
import com.zalrebex.replyall.ui.ExploreGroupViewActivity;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;
import com.zalrebex.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The titles array fixes the page count at two. Positions 0 and 1 each get their own view, and any
 * other position gets an empty View.
 */
public final class ExploreAdapter extends PagerAdapter implements
		TitleProvider {

	/**
	 * App context
	 */
	private final Context context;

	/**
	 * Discover data array adapter
	 */
	private DiscoverAdapter discAdapter;

	/**
	 * Title data array
	 */
	private String[] titles = new String[] { "Featured", "Contacts" };

	/**
	 * ListView with discover data
	 */
	private ListView featuredListView;

	/**
	 * Friends app users
	 */
	private View frndView;

	/**
	 * Contacts cursor adapter sub-class for overriding bindRowView
	 */
	public ContactCursorAdapter mAppUsersAdapter;

	/**
	 * ListView for contacts
	 */
	private ListView friendsListView;

	/**
	 * Created again each time the contacts page is instantiated, and used in bindRowView to load
	 * each contact's photo.
	 */
	ContactPhotoLoader mPhotoLoader;

	/**
	 * Resource variable
	 */
	Resources mResources;

	/**
	 * Taken from the Activity in instantiateItem, so it is null until the first page is built.
	 */
	LayoutInflater mInflater;

	/**
	 * Reset to a new empty list each time the featured page is built.
	 */
	List<DiscoverDataItem> lstExploreDataItems;

	/**
	 * The single API instance made in the constructor; every row's join and leave calls go through
	 * it, so their responses reach the listener registered there.
	 */
	DiscoverAPI mDiscoverAPI;

	/**
	 * Re-read from the "group_id" shared preference on every row bind. A row whose group ID equals
	 * it gets GONE instead of VISIBLE on the button that would otherwise show.
	 */
	long mGupshupGroupId = 0;

	/**
	 * Dialog for leaving a group
	 */
	CustomDialogs customDialogs;

	/**
	 * Loaded once in the constructor and reused by every no-connection dialog shown from a row
	 * button.
	 */
	String errorNoConn;

	String titleErrorNoConn;

	/**
	 * ctx must be an Activity, because it is cast to Activity here and in instantiateItem.
	 */
	public ExploreAdapter(Context ctx) {
		super();
		this.context = ctx;
		this.mResources = ((Activity) context).getResources();
		this.errorNoConn = mResources.getString(R.string.error_no_conn);
		this.titleErrorNoConn = mResources.getString(R.string.title_error_no_conn);
		this.mDiscoverAPI = new DiscoverAPI(context);
		// Registered once per adapter, so every join and leave request from any row reports
		// through this listener.
		this.mDiscoverAPI.addObservers(new APIResponseListener() {

			@Override
			public void onStart(Map<String, Object> data) {
			}

			@Override
			public void onError(Map<String, Object> data) {
				// Only join failures are handled; they are recognised by the "error_join" key
				// holding the group name. With reason "ALREADY_SUBSCRIBED" the toast reads
				// "Already subscribed to <name>.". Any other reason is appended after the error
				// string and name, and a null reason leaves the message ending in ". ".
				if (data != null) {
					if (data.containsKey("error_join")) {
						String grpName = (String) data.get("error_join");
						String msg = (String) data.get("error_join_reason");
						if (msg != null && msg.equals("ALREADY_SUBSCRIBED")) {
							Utils.showToastLong(context, "Already subscribed to " + grpName + ".", false);
						} else if (msg != null) {
							Utils.showToastLong(context, context.getString(R.string.error_enter_group) + grpName + ". " + msg,
									false);
						} else {
							Utils.showToastLong(context, context.getString(R.string.error_enter_group) + grpName + ". ", false);
						} // end checking msg status
					}
				}

			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onConnectionFailure() {
			}

			@Override
			public void onSuccess(Map<String, Object> data) {
				// Rebinding the rows makes each one re-check Cache, so a joined group switches
				// from the join button to the joined button.
				if (data != null) {
					mAppUsersAdapter.notifyDataSetChanged();
				}
			}

		});
	}

	public DiscoverAdapter getDiscAdapter() {
		return discAdapter;
	}

	@Override
	public String getTitle(int position) {
		// Valid only for position 0 or 1; any other index is outside the two-element array.
		return titles[position];
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		// The featured page gets a new DiscoverAdapter each time it is instantiated, and the list
		// is inserted at child index 0 of the pager.
		if (position == 0) {
			mResources = ((Activity) context).getResources();
			mInflater = ((Activity) context).getLayoutInflater();
			featuredListView = (ListView) mInflater.inflate(R.layout.sliding_menu_list_view, null);
			lstExploreDataItems = new ArrayList<DiscoverDataItem>();
			discAdapter = new DiscoverAdapter(this.context);
			discAdapter.setFromDiscoverActivity();
			featuredListView.setAdapter(discAdapter);
			((ViewPager) collection).addView(featuredListView, 0);
			return featuredListView;
		} else if (position == 1) {

			mResources = ((Activity) context).getResources();
			mInflater = ((Activity) context).getLayoutInflater();

			// This layout holds the friends list, the find-friends panel and the "none" text; the
			// block further down shows only one of them.
			frndView = mInflater.inflate(R.layout.contacts_friends_app_users_wallpost, null);
			friendsListView = (ListView) frndView.findViewById(R.id.listViewFriends);

			mPhotoLoader = new ContactPhotoLoader(this.context);

			// Each row of this cursor becomes one list item, handed to ContactCursorAdapter below.
			Cursor cursorAppUsers = new GupShupContactManager(this.context).getCursorFriendsOnGupShup();
			String[] from = new String[] { "contact_id", "display_name", "photo_id", "data1", "data2", "_id" };

			// View IDs of the row layout that bindRowView fills in by hand.
			int[] to = new int[] { R.id.ivContacts, R.id.tvContactName, R.id.tvContactPhone, R.id.ivGroupImageContacts,
					R.id.tvGroupNameContacts, R.id.tvGrpDescContacts, R.id.btnJoinContacts, R.id.btnJoinedContacts };

			// gsGroupDetails memoises a SyncedPhone per phone ID. It gains an entry during binding
			// when the group name or description is non-null, or when the group ID is positive. No
			// entry is ever removed here.
			mAppUsersAdapter = new ContactCursorAdapter(this.context, R.layout.friends_wallpost_item_row, cursorAppUsers, to) {

				// A constant true, so every contact returned from getItem is tagged with user type
				// "android".
				private final boolean forAppUsers = true;

				public Map<Long, SyncedPhone> gsGroupDetails = new HashMap<Long, SyncedPhone>();

				public ImageLoader imageLoader = new ImageLoader(this.context);

				@Override
				public Contact getItem(int position) {
					Contact c = super.getItem(position);
					if (forAppUsers) {
						c.setUserType("android");
					}
					return c;
				}

				// Left empty; rows are filled entirely in bindRowView.
				@Override
				public void bindView(View view, int layoutResourceId, Cursor cursor, Contact contact) {
				}

				@Override
				public void bindRowView(final View view, final Context context, Cursor cursor) {
					// Read on every bind, so a changed preference takes effect the next time the
					// list redraws.
					mGupshupGroupId = SharedPrefrencesUtils.getLongSharedPreferences(context, "group_id");

					try {
						// Captured so the row click handler later reads the contact at this cursor
						// position.
						final int pos = cursor.getPosition();
						Contact contact = getContactObject(cursor);
						if (contact != null) {

							// Rebuilt on every bind; groupId and groupName are captured as finals
							// for the button listeners below.
							SyncedPhone sp = SyncedPhone.buildFromPhoneId(context, contact.getPhoneID());
							final long groupId = sp.getGroupId();
							final String groupName = sp.getGroupName();

							/**
							 * Contacts image
							 */
							ImageView ivContact = (ImageView) view.findViewById(R.id.ivContacts);
							mPhotoLoader.loadPhoto(ivContact, contact.getImageResource());

							/**
							 * Contacts Name
							 */
							TextView contactNameView = (TextView) view.findViewById(R.id.tvContactName);
							String contactName = contact.getName();
							contactNameView.setText(contactName);

							/**
							 * Contacts Number
							 */
							String contactPhone = contact.getPhone();
							contactPhone = " (" + contactPhone + ")";
							TextView contactPhoneView = (TextView) view.findViewById(R.id.tvContactPhone);
							contactPhoneView.setText(contactPhone);

							/**
							 * Group image
							 */
							ImageView groupImageView = (ImageView) view.findViewById(R.id.ivGroupImageContacts);
							// When an entry is memoised, the image URL comes from it; on a
							// contact's first bind there is no entry yet, so the freshly built sp
							// is used.
							if (gsGroupDetails.containsKey(contact.getPhoneID())) {
								String groupImageUrl = gsGroupDetails.get(contact.getPhoneID()).getGroupImageUrl();
								imageLoader.DisplayImage(groupImageUrl, groupImageView);
							} else {
								String groupImageUrl = sp.getGroupImageUrl();
								imageLoader.DisplayImage(groupImageUrl, groupImageView);
							} // end checking group details

							/**
							 * Group name
							 */
							TextView groupNameView = (TextView) view.findViewById(R.id.tvGroupNameContacts);

							if (gsGroupDetails.containsKey(contact.getPhoneID())) {
								String nameGroup = gsGroupDetails.get(contact.getPhoneID()).getGroupName();
								groupNameView.setText(nameGroup);
							} else {
								String nameGroup = sp.getGroupName();
								if (nameGroup != null) {
									// Storing here matters for the rest of this bind: every later
									// containsKey check takes the memoised branch. For example, a
									// contact with a group name but an ID of 0 still goes through
									// the Cache check below.
									gsGroupDetails.put(contact.getPhoneID(), sp);
									groupNameView.setText(nameGroup);
								} else {
									groupNameView.setText("");
								}
							} // end checking group details

							/**
							 * Group description
							 */
							TextView groupDescView = (TextView) view.findViewById(R.id.tvGrpDescContacts);

							if (gsGroupDetails.containsKey(contact.getPhoneID())) {
								String grpDesc = gsGroupDetails.get(contact.getPhoneID()).getGroupDescription();
								groupDescView.setText(grpDesc);
							} else {
								String grpDesc = sp.getGroupDescription();
								if (grpDesc != null) {
									gsGroupDetails.put(contact.getPhoneID(), sp);
									groupDescView.setText(grpDesc);
								} else {
									groupDescView.setText("");
								}
							} // end checking group details

							/**
							 * Join button
							 */
							Button joinBtn = (Button) view.findViewById(R.id.btnJoinContacts);
							// Join button rule: if the group ID is in Cache, the user has joined
							// and the button is INVISIBLE. Otherwise it is VISIBLE and enabled,
							// unless the group equals the stored group_id preference, in which
							// case it is GONE.
							if (gsGroupDetails.containsKey(contact.getPhoneID())) {
								// Cache is keyed by the group ID as a string.
								if (Cache.contains(String.valueOf(sp.getGroupId()))) {
									joinBtn.setVisibility(View.INVISIBLE);
								} else {
									if (mGupshupGroupId == groupId) {
										joinBtn.setVisibility(View.GONE);
									} else {
										joinBtn.setVisibility(View.VISIBLE);
										joinBtn.setEnabled(true);
									} // end checking group id
									joinBtn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											if (!Connectivity.isConnected(context)) {
												Utils.showDialog(context, errorNoConn, titleErrorNoConn);
											} else {
												Button grpBtn = (Button) view;
												// Disabled so repeated taps send only one join; the
												// next rebind, such as the one onSuccess triggers,
												// sets it enabled again.
												grpBtn.setEnabled(false);

												mDiscoverAPI.joinRoom(String.valueOf(groupId), groupName);

												ReplyAll.getTracker().trackEvent(context, GATracker.GAEvents.GROUP_JOINED,
														"FriendsOnGupShup , " + groupName);
											}
										}
									}); // end on join click
								} // end checking cache
							} else {
								// Reached only when nothing is memoised; a positive group ID is
								// memoised and then follows the same rule as above.
								if (sp.getGroupId() > 0) {
									gsGroupDetails.put(contact.getPhoneID(), sp);

									if (Cache.contains(String.valueOf(sp.getGroupId()))) {
										joinBtn.setVisibility(View.INVISIBLE);
									} else {
										if (mGupshupGroupId == groupId) {
											joinBtn.setVisibility(View.GONE);
										} else {
											joinBtn.setVisibility(View.VISIBLE);
											joinBtn.setEnabled(true);
										} // end checking group id
										joinBtn.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												if (!Connectivity.isConnected(context)) {
													Utils.showDialog(context, errorNoConn, titleErrorNoConn);
												} else {

													Button grpBtn = (Button) view;
													grpBtn.setEnabled(false);

													mDiscoverAPI.joinRoom(String.valueOf(groupId), groupName);

													ReplyAll.getTracker().trackEvent(context, GATracker.GAEvents.GROUP_JOINED,
															"FriendsOnGupShup , " + groupName);
												}
											}
										}); // end onclick
									} // end checking cache
								} else {
									// A non-positive group ID skips the Cache check and still gets
									// an active join button, unless it equals the stored group_id
									// preference.
									if (mGupshupGroupId == groupId) {
										joinBtn.setVisibility(View.GONE);
									} else {
										joinBtn.setVisibility(View.VISIBLE);
										joinBtn.setEnabled(true);
									} // end checking group id
									joinBtn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											if (!Connectivity.isConnected(context)) {
												Utils.showDialog(context, errorNoConn, titleErrorNoConn);
											} else {

												Button grpBtn = (Button) view;
												grpBtn.setEnabled(false);

												mDiscoverAPI.joinRoom(String.valueOf(groupId), groupName);

												ReplyAll.getTracker().trackEvent(context, GATracker.GAEvents.GROUP_JOINED,
														"FriendsOnGupShup , " + groupName);
											}
										}
									}); // end onclick
								} // end checking group id
							} // end cecking group details

							/**
							 * Joined Button
							 */
							Button joinedBtn = (Button) view.findViewById(R.id.btnJoinedContacts);

							// The joined button mirrors the join button. It shows only when Cache
							// holds the group, is GONE for the stored group_id, and is INVISIBLE
							// otherwise.
							if (gsGroupDetails.containsKey(contact.getPhoneID())) {
								if (Cache.contains(String.valueOf(sp.getGroupId()))) {
									if (mGupshupGroupId == groupId) {
										joinedBtn.setVisibility(View.GONE);
									} else {
										joinedBtn.setVisibility(View.VISIBLE);
										joinedBtn.setEnabled(true);
									} // end checking group id
									
									joinedBtn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {

											if (!Connectivity.isConnected(context)) {
												Utils.showDialog(context, errorNoConn, titleErrorNoConn);
											} else {

												// Leave confirmation dialog. Only a click on
												// btn_yes_ynd calls leaveRoom and dismisses it;
												// clicks with any other ID do nothing and leave the
												// dialog open.
												customDialogs = new CustomDialogs(context.getResources().getString(
														R.string.dialog_title_leave_group), context.getResources().getString(
														R.string.dialog_message_leave_group), context, new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														switch (v.getId()) {
														case R.id.btn_yes_ynd:
															mDiscoverAPI.leaveRoom(String.valueOf(groupId));
															ReplyAll.getTracker().trackEvent(context, GATracker.GAEvents.GROUP_JOINED,
																	"FriendsOnGupShup , " + groupName);
															customDialogs.dismiss();
															break;

														default:
															break;
														}
													}
												});

												customDialogs.show();
											}
										}
									});// end joined onclick

									
								} // condition checks if present in the cache
									// or not
								else {
									joinedBtn.setVisibility(View.INVISIBLE);
								} // end checking cache
							} else {
								// A positive group ID is memoised here, just as for the join
								// button, before the Cache check.
								if (sp.getGroupId() > 0) {
									gsGroupDetails.put(contact.getPhoneID(), sp);
									if (Cache.contains(String.valueOf(sp.getGroupId()))) {
										if (mGupshupGroupId == groupId) {
											joinedBtn.setVisibility(View.GONE);
										} else {
											joinedBtn.setVisibility(View.VISIBLE);
											joinedBtn.setEnabled(true);
										} // end checking group id
										
										joinedBtn.setOnClickListener(new View.OnClickListener() {
											public void onClick(View view) {

												if (!Connectivity.isConnected(context)) {
													Utils.showDialog(context, errorNoConn, titleErrorNoConn);
												} else {

													customDialogs = new CustomDialogs(context.getResources().getString(
															R.string.dialog_title_leave_group), context.getResources().getString(
															R.string.dialog_message_leave_group), context,
															new View.OnClickListener() {

																@Override
																public void onClick(View v) {
																	switch (v.getId()) {
																	case R.id.btn_yes_ynd:
																		mDiscoverAPI.leaveRoom(String.valueOf(groupId));
																		ReplyAll.getTracker().trackEvent(context,
																				GATracker.GAEvents.GROUP_JOINED,
																				"FriendsOnGupShup , " + groupName);
																		customDialogs.dismiss();
																		break;

																	default:
																		break;
																	}
																}
															});

													customDialogs.show();
												}
											}
										}); // end of on click
									} else {
										joinedBtn.setVisibility(View.INVISIBLE);
									} // end checking cache
								} else {
									// No memoised entry and no positive group ID means there is
									// nothing to leave, so the joined button stays INVISIBLE.
									joinedBtn.setVisibility(View.INVISIBLE);
								} // end checking group id
							}// end checking group details

							if (view != null) {
								// A tap on the row opens the group's page using the contact at the
								// captured cursor position.
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View paramView) {
										Contact c = getItem(pos);
										if (c != null) {
											// Group name and ID are read again from SyncedPhone at
											// click time rather than taken from the values
											// captured at bind.
											String groupName = SyncedPhone.buildFromPhoneId(context, c.getPhoneID()).getGroupName();
											String groupId = String.valueOf(SyncedPhone.buildFromPhoneId(context, c.getPhoneID()).getGroupId());
											// A null result means the group is not stored locally,
											// so ExploreGroupViewActivity is opened with
											// group_exist false. Otherwise the group opens with
											// its local post and subscriber counts, and its joined
											// state comes from Cache.
											PublicGroup pGroup = new GroupDataManager(context).getGroup(groupId);
											if (pGroup == null) {
												Intent exploreGroupViewActivity = new Intent(context, ExploreGroupViewActivity.class);
												exploreGroupViewActivity.putExtra("group_id", groupId);
												exploreGroupViewActivity.putExtra("group_name", groupName);
												exploreGroupViewActivity.putExtra("group_exist", false);
												context.startActivity(exploreGroupViewActivity);
											} else {
												boolean isJoined = Cache.contains(String.valueOf(pGroup.getGroupId()));
												String groupTotalPosts = Integer.toString(pGroup.getTotalPosts());
												String groupTotalMembers = Long.toString(pGroup.getTotalSubscribers());
												UtilsActivity.openGroupWithData(context, groupId, groupName, pGroup.getDesc(),
														pGroup.getAdminName(), isJoined, groupTotalPosts, pGroup.getImageUrl(),
														groupTotalMembers, true);
											} // end checking pGroup
										}// end checking contact
									}// end onClick
								});
							}

							// Called after the custom fields are set, and only when a contact was
							// built from the cursor.
							super.bindRowView(view, context, cursor);
						}
					} catch (ConcurrentModificationException cme) {
						Log.e("ExploreAdapter", "Exploreadapter: ConcurrentModificationException", cme);
					}
				}

			};

			// The list and its adapter are shown only when the cursor has rows; otherwise the list
			// is hidden and an empty state is shown instead.
			if (mAppUsersAdapter != null && mAppUsersAdapter.getCount() > 0) {
				friendsListView.setVisibility(View.VISIBLE);
				frndView.findViewById(R.id.ll_find_friends).setVisibility(View.GONE);
				frndView.findViewById(R.id.tvNoneFindFriends).setVisibility(View.GONE);
				friendsListView.setAdapter(mAppUsersAdapter);
			} else {

				long lastContactsSyncTime = SharedPrefrencesUtils.getLongSharedPreferences(this.context,
						"contacts_last_sync");
				// Shows the find-friends panel whenever the stored last sync time is earlier than
				// now. For example, stored 1000 ms and now 5000 ms give 4000 > 0, so the panel
				// appears; a value equal to or later than now shows the "none" text.
				if (System.currentTimeMillis() - lastContactsSyncTime > 0) {
					frndView.findViewById(R.id.ll_find_friends).setVisibility(View.VISIBLE);
					frndView.findViewById(R.id.tvNoneFindFriends).setVisibility(View.GONE);

					((Button) frndView.findViewById(R.id.btnFindFriends))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// The button opens the tell-a-friend screen.
									UtilsActivity.openTellAFriend(context);

								}
							});

				} else {
					frndView.findViewById(R.id.ll_find_friends).setVisibility(View.GONE);
					frndView.findViewById(R.id.tvNoneFindFriends).setVisibility(View.VISIBLE);
				}
				friendsListView.setVisibility(View.GONE);
			}
			((ViewPager) collection).addView(frndView);
			return frndView;
		}

		// Positions other than 0 and 1 get a blank View that is never added to the pager.
		return new View(this.context);
	}

	/**
	 * Removes the page view that instantiateItem returned from the pager.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((ListView) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page view itself is the key object returned by instantiateItem, so identity via
		// equals is enough.
		return view.equals(object);
	}

	@Override
	public void finishUpdate(View collection) {
		// The null check is needed because the contacts page may not have been instantiated yet
		// when the pager finishes its first update.
		if (mAppUsersAdapter != null) {
			mAppUsersAdapter.notifyDataSetChanged();
		} // end checking of null adapter
	}
}
