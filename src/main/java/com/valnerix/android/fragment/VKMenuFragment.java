/*
 * Drawer menu for the VK section: shows the login entry when no user id is stored, otherwise the
 * section cards. It also shows either the disable-ads card or the gold-user badge, depending on
 * the stored "is_amk" flag. Both states are read from default SharedPreferences, once when the
 * view is built and again when sticky EventBus events addressed to this fragment's TAG ask for it.
 * The section cards are handed to Helper, which then manages which item is checked.
 */
package com.valnerix.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.valnerix.android.R;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.model.Data;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * VKMenuFragment.java
 * Фрагмент выдвижного меню
 */

public class VKMenuFragment extends Fragment {
    /**
     * Must match the tag the senders of loginVK, logoutVK and checkIsAmk events put in Data, or
     * onEvent ignores them.
     */
    private final String TAG = VKMenuFragment.class.getSimpleName(); // Текущий тэг журнала

    // Основные элементы
    private CardView sectionLogin; // Авторизация
    private CardView vkSearch; // Поиск
    private CardView vkPopular; // Раздел "Популярное"
    private CardView vkNew; // Новинки
    private CardView vkMyMusic; // Мои аудиозаписи
    private CardView vkPlaylists; // Альбомы
    private CardView vkFriends; // Друзья
    private CardView vkDisableAds; // Отключить рекламу
    private LinearLayout vkMenu; // Меню
    private LinearLayout vkLogin; // Вход в свой аккаунт
    /**
     * Looked up in initComponents but not read anywhere in this class.
     */
    private LinearLayout disableAds; // Отключить рекламу
    private LinearLayout goldUser; // Отметка золотого пользователя
    private SharedPreferences pref; // Настройки
    private Helper helper; // Помощник

    /**
     * The calls below depend on this order: initComponents must fill pref, helper and the views
     * before setMenu, checkIsAmk and addMenuViews read them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lay_frag_menu_vk, container, false);
        initComponents(view);
        setMenu();
        checkIsAmk();
        helper.addMenuViews(vkSearch, vkPopular, vkNew, vkMyMusic, vkFriends, vkPlaylists);
        helper.setCheckedMenuItem(null);
        vkLogin.setOnClickListener(v -> helper.loginVK(getActivity()));
        return view;
    }

    /**
     *
     * Проверяем, является ли пользователь подписчиком
     *
     */

    private void checkIsAmk() {
        // Exactly one of the two views is visible; a missing key counts as a non-subscriber and
        // shows the disable-ads card.
        boolean is_gold = pref.getBoolean("is_amk", false);
        if (!is_gold) {
            vkDisableAds.setVisibility(View.VISIBLE);
            goldUser.setVisibility(View.GONE);
        } else {
            vkDisableAds.setVisibility(View.GONE);
            goldUser.setVisibility(View.VISIBLE);
        }
    }

    // Управление меню
    private void setMenu() {
        // A missing user_id reads as "default", so a never-logged-in user and one whose id was
        // reset to "default" both see the login entry.
        if (pref.getString("user_id", "default").equals("default")) {
            sectionLogin.setVisibility(View.VISIBLE);
            vkLogin.setVisibility(View.VISIBLE);
            vkMenu.setVisibility(View.GONE);
        } else {
            sectionLogin.setVisibility(View.GONE);
            vkLogin.setVisibility(View.GONE);
            vkMenu.setVisibility(View.VISIBLE);
        }
    }

    // Инициализация компонентов
    private void initComponents(View v) {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        helper = Helper.getInstance(getActivity());
        sectionLogin = v.findViewById(R.id.section_login);
        vkSearch = v.findViewById(R.id.vk_search);
        vkPopular = v.findViewById(R.id.vk_popular);
        vkNew = v.findViewById(R.id.vk_new);
        vkMyMusic = v.findViewById(R.id.vk_my_music);
        vkFriends = v.findViewById(R.id.vk_friends);
        vkPlaylists = v.findViewById(R.id.vk_playlists);
        vkMenu = v.findViewById(R.id.vk_menu);
        vkLogin = v.findViewById(R.id.vk_login);
        vkDisableAds = v.findViewById(R.id.disable_ads_);
        disableAds = v.findViewById(R.id.disable_ads);
        goldUser = v.findViewById(R.id.gold_user);
    }

    /**
     *
     * Подписка на событие
     *
     */

    @Override
    public void onStart() {
        super.onStart();
        // Registering here with a sticky subscriber means the latest matching sticky Data posted
        // while this fragment was stopped is delivered right after registration, so the menu
        // catches up on a login or logout it missed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     *
     * Отписка от события
     *
     */

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     *
     * Получаем данные для отображения их
     *
     */

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() != null) {
            for (String s : data.getTag()) {
                if (s.equals(TAG)) {
                    if (data.getAction() != null) {
                        switch (data.getAction()) {
                            // Login and logout need the same handling: setMenu re-reads user_id
                            // and switches between the login entry and the menu.
                            case "loginVK":
                            case "logoutVK":
                                setMenu();
                                break;
                            case "checkIsAmk":
                                checkIsAmk();
                                break;
                        }
                    }
                }
            }
        }
    }
}
