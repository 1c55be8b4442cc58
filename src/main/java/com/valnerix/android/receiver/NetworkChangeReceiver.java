/*
 * Watches connectivity broadcasts and, when a user is signed in, posts two sticky EventBus events
 * after a 2-second delay. One asks the listed music fragments to update their lists, and the other
 * asks MainActivity to show its offline snackbar. The first broadcast an instance receives only
 * arms it. A static flag allows at most one pending delayed send across instances.
 */
package com.valnerix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.fragment.VKChartTopFragment;
import com.valnerix.android.fragment.VKFriendSongsFragment;
import com.valnerix.android.fragment.VKFriendsFragment;
import com.valnerix.android.fragment.VKMyMusicFragment;
import com.valnerix.android.fragment.VKPlaylistSongsFragment;
import com.valnerix.android.fragment.VKPlaylistsFragment;
import com.valnerix.android.fragment.VKPopularFragment;
import com.valnerix.android.fragment.VKSearchFragment;
import com.valnerix.android.model.Data;

import org.greenrobot.eventbus.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Delay in milliseconds before the events are posted.
     */
    private static final long DUR = 2000L;
    /**
     * Per instance; false until this instance has seen its first connectivity broadcast.
     */
    private boolean isInitial = false;
    /**
     * Static, so shared by every instance; true from scheduling until the delayed post finishes.
     */
    private static boolean isSended;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Log.e("TAG", "isSended: " + isSended);
            // "default" is the fallback when no user_id is stored, so nothing is sent until a user
            // id exists.
            if (isInitial && isSended == false && !PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", "default").equals("default")) {
                sendEventBus();
                isSended = true;
            } else
                isInitial = true;
        }
    }

    private void sendEventBus() {
        new Handler().postDelayed(() -> {
            String[] fragments = {
                    VKMyMusicFragment.class.getSimpleName(),
                    VKSearchFragment.class.getSimpleName(),
                    VKPlaylistsFragment.class.getSimpleName(),
                    VKPlaylistSongsFragment.class.getSimpleName(),
                    VKPopularFragment.class.getSimpleName(),
                    VKFriendsFragment.class.getSimpleName(),
                    VKFriendSongsFragment.class.getSimpleName(),
                    VKChartTopFragment.class.getSimpleName()
            };

            // Both are sticky events of the same Data type. EventBus keeps only the latest sticky
            // event per type, so a subscriber that registers later receives only
            // "showOfflineSnackbar".
            EventBus.getDefault().postSticky(new Data(fragments, "updateList"));
            EventBus.getDefault().postSticky(new Data(new String[]{MainActivity.class.getSimpleName()}, "showOfflineSnackbar"));

            // Clearing the flag after posting lets the next connectivity change schedule another
            // send.
            isSended = false;
        }, DUR);

    }
}
