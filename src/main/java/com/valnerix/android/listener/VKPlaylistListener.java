/*
 * Callbacks for VKPlayList items: an item click gets the whole list and the playlist, and an
 * action click gets the adapter, the playlist and its position.
 */
package com.valnerix.android.listener;

import com.valnerix.android.adapter.VKPlaylistAdapter;
import com.valnerix.android.model.VKPlayList;

import java.util.List;

public interface VKPlaylistListener {
    void onVKPlaylistItemClickListener(List<VKPlayList> list, VKPlayList vkPlayList);

    void onVKPlaylistActionClickListener(VKPlaylistAdapter vkPlaylistAdapter, VKPlayList vkPlayList, int position);
}
