/*
 * Shows users as rows with a title and a cover, loaded by Glide with a theme-specific artist
 * placeholder. A tap forwards the whole list and the tapped user to the VKUserListener, and the
 * action view is hidden on each bind. Adapter positions are list indexes, and the fast-scroll
 * bubble shows each title's first character, or '#' for a digit.
 */
package com.valnerix.android.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valnerix.android.R;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.BubbleTextGetterListener;
import com.valnerix.android.listener.VKUserListener;
import com.valnerix.android.model.VKUser;

import java.util.List;

public class VKUserAdapter extends RecyclerView.Adapter<VKUserAdapter.ViewHolder> implements BubbleTextGetterListener {

    private List<VKUser> vkUserList;
    private Activity context;
    private final Helper helper;
    private final VKUserListener listener;

    public VKUserAdapter(Activity context, List<VKUser> vkUserList, VKUserListener listener) {
        this.context = context;
        this.vkUserList = vkUserList;
        this.listener = listener;
        this.helper = Helper.getInstance(context);
    }

    @NonNull
    @Override
    public VKUserAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The theme is read when a holder is created, so existing rows keep their layout after a
        // theme change.
        final View view = LayoutInflater.from(parent.getContext()).inflate(helper.isThemeDark() ? R.layout.lay_user_dark : R.layout.lay_user_light, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.currentUser = vkUserList.get(position);
        holder.userTitle.setText(holder.currentUser.getTitle());

        Glide.with(context).load(Uri.parse(holder.currentUser.getCover())).centerInside().skipMemoryCache(false).placeholder(helper.isThemeDark() ? R.drawable.ic_def_artist_dark : R.drawable.ic_def_artist_light).into(holder.userCover);

        // The listener is called without a null check, so it must be non-null; the tap reads
        // currentUser at click time.
        holder.user.setOnClickListener(v -> listener.onVKUserItemClickListener(vkUserList, holder.currentUser));

        // Hidden on every bind, so user rows never show an action button.
        holder.userAction.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount () {
        // A null list gives no rows.
        return vkUserList != null ? vkUserList.size() : 0;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        if (vkUserList != null && vkUserList.size() != 0) {
            // An empty title throws StringIndexOutOfBoundsException here.
            Character character = vkUserList.get(pos).getTitle().charAt(0);
            if (Character.isDigit(character))
                return "#";
            else
                return Character.toString(character);
        } else
            return "";
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private VKUser currentUser;
        private final LinearLayout user;
        private final TextView userTitle;
        private final ImageView userCover;
        private final ImageView userAction;

        ViewHolder(View itemView) {
            super(itemView);
            user = itemView.findViewById(R.id.user);
            userTitle = itemView.findViewById(R.id.user_title);
            userCover = itemView.findViewById(R.id.user_cover);
            userAction = itemView.findViewById(R.id.user_action);
        }
    }
}
