/*
 * Runnable that asks ResponseUtils.fetchDataIfMemberNotExists to fetch data for each
 * PrivateGroupMember in the given list, passing the member's phone and the ChatActivity's context.
 */
package com.zalrebex.privatechat.ui;

import com.zalrebex.privatechat.obj.PrivateGroupMember;
import com.zalrebex.privatechat.utils.ResponseUtils;

import java.util.Iterator;
import java.util.List;

final class MemberFetchRunnable implements Runnable {
    final ChatActivity activity;
    final List members;

    MemberFetchRunnable(final ChatActivity activity, final List members1) {
        this.activity = activity;
        members = members1;
    }

    public final void run() {
        try {
            PrivateGroupMember member;
            // The fetch sits in the loop's update clause, so it runs once per member, after that
            // element has been read and cast.
            for (final Iterator it = members.iterator(); it.hasNext(); ResponseUtils.fetchDataIfMemberNotExists(activity.mContext, member.getPhone())) {
                member = (PrivateGroupMember) it.next();
            }

        } catch (Exception e) {   //NOSONAR
        }
    }
}
