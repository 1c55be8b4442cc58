/*
 * Callbacks for VKUser items: item clicks get the list and user, and action clicks get the
 * adapter, user and position.
 */
package com.valnerix.android.listener;

import com.valnerix.android.adapter.VKUserAdapter;
import com.valnerix.android.model.VKUser;

import java.util.List;

public interface VKUserListener {
    void onVKUserItemClickListener(List<VKUser> list, VKUser vkUser);

    void onVKUserActionClickListener(VKUserAdapter vkUserAdapter, VKUser vkUser, int position);
}
