/*
 * Shows the signed-in user's VK friends in a swipe-to-refresh list, choosing dark or light layout
 * by theme. Loading is lazy: the first time the fragment becomes visible, getFriends either reads
 * cached users from SQLite (cache-only setting on, or no network) or asks ApiUtil for them. The
 * network answer comes back as an EventBus Data event tagged with this fragment's TAG. setData
 * turns it into VKUser objects, and setUserlists binds them to a fresh adapter. The host activity
 * must implement VKUserListener, which each adapter receives to handle taps on users.
 */
package com.valnerix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.android.R;
import com.valnerix.android.activity.MainActivity;
import com.valnerix.android.adapter.VKUserAdapter;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.VKUserListener;
import com.valnerix.android.model.Data;
import com.valnerix.android.model.VKUser;
import com.valnerix.android.util.ApiUtil;
import com.valnerix.android.view.FastScroller;
import com.hanks.htextview.fade.FadeTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VKFriendsFragment.java
 * Фрагмент для отображения друзей пользователя
 */

public class VKFriendsFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Doubles as the EventBus routing key: onEvent only reacts to Data whose tag array contains
     * this value, and the same value goes to ApiUtil with the request.
     */
    private final String TAG = VKFriendsFragment.class.getSimpleName();
    /**
     * Taken from the host activity in onAttach and cleared in onDetach; each new adapter gets
     * whatever value it holds at that moment.
     */
    private VKUserListener listener; // Элемент слушателя

    // Элементы интерфейса
    private SwipeRefreshLayout refreshView; // Обновление списка
    private RecyclerView recyclerView; // Список
    private ProgressBar progress; // Прогресс бар
    private FadeTextView emptyText; // Текст "пусто"
    /**
     * Stays null until the first list is bound, so onHiddenChanged uses it as a "not loaded yet"
     * flag.
     */
    private VKUserAdapter vkUserAdapter; // Адаптер
    private ImageView openMenu; // Кнопка открыть меню
    private FastScroller fastScroller; // Быстрая перемотка
    private Helper helper; // Помощник
    private List<VKUser> vkUserList; // Массив с пользователями
    private SharedPreferences pref; // Настройки
    // Создание представления
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Помощник */
        helper = Helper.getInstance(getActivity()); // Получаем инстанс помощника
        // Theme is checked before inflating because the two layouts are separate files; both must
        // contain the same view ids used in initComponents.
        View view        = inflater.inflate(helper.isThemeDark() ? R.layout.lay_frag_vk_users_dark : R.layout.lay_frag_vk_user_light, container, false); // Создание фрагмента из макета
        initComponents(view);
        setOnClickListeners(openMenu);
        return view;
    }
    // Слушатели нажатия
    private void setOnClickListeners(View... views) {
        // Each view passed here routes its clicks to onClick, which dispatches on the view id.
        for (View view : views) { view.setOnClickListener(this); }
    }

    // Инициализация необходимых элементов View
    private void initComponents(View v) {
        pref               = PreferenceManager.getDefaultSharedPreferences(getActivity());
        openMenu = v.findViewById(R.id.ic_vk_friends_menu);
        progress = v.findViewById(R.id.progress);
        emptyText = v.findViewById(R.id.empty_text);
        refreshView = v.findViewById(R.id.refresh);
        if (helper.isThemeDark()) {
            // Only the dark theme recolours the pull-to-refresh spinner; the light theme keeps the
            // default colours.
            refreshView.setColorSchemeColors(getResources().getColor(R.color.colorBlue));
        }
        refreshView.setOnRefreshListener(this);
        recyclerView = v.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        fastScroller = v.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The fast-scroll setting defaults to visible when the key has never been stored.
        fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
    }


    // On Hidden Changed
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        helper.addLog(TAG, "onHiddenChanged: "+hidden);
        // Loading happens only on the first reveal: once an adapter exists, showing the fragment
        // again does not refetch. A later reload comes from pull-to-refresh or an "updateList"
        // event. The activity check avoids a detached fragment touching SQLite or the network.
        if (!hidden && vkUserAdapter == null && getActivity() != null) { // Если фрагмент не скрыт
            getFriends(true);
        }
        if (!hidden && fastScroller != null) {
            // Re-read on every reveal so a changed fast-scroll setting takes effect without
            // recreating the view.
            fastScroller.setVisibility(pref.getBoolean("fast_scroll", true) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     *
     * Получаем друзей пользователя
     *
     */

    private void getFriends(boolean showProgress) {
        // With showProgress the list is hidden but keeps its space (INVISIBLE). The empty text is
        // removed until setEmptyText decides again after the data arrives.
        if (showProgress) {
            recyclerView.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        // Both the cache-only setting and a missing network fall back to the SQLite cache and bind
        // it at once. Only the network branch is asynchronous; it finishes in onEvent with action
        // "getFriends".
        if (pref.getBoolean("only_cache", false)) {
            vkUserList = SQLite.getInstance(getActivity()).getCacheUserList();
            setUserlists();
        } else if (!helper.isNetworkReady()) {
            vkUserList = SQLite.getInstance(getActivity()).getCacheUserList();
            setUserlists();
        } else {
            // If no token was ever saved, the literal "default" is sent as the token.
            ApiUtil.getInstance(getActivity()).getFriends(pref.getString("access_token", "default"), TAG);
        }
    }

    /**
     *
     * Подписка на событие
     *
     */

    @Override
    public void onStart() {
        super.onStart();
        // The check prevents a second registration, which EventBus rejects with an exception.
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
        // While stopped the fragment gets no events, so a friends response posted in that window
        // is not delivered here.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     *
     * Получаем данные для отображения их
     *
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() != null) {
            // A Data event can name several recipients; a tag listed twice would run the action
            // twice.
            for (String s : data.getTag()) {
                if (s.equals(TAG)) {
                    if (data.getAction() != null) {
                        switch (data.getAction()) {
                            case "getFriends":
                                setData(data.getData());
                                break;
                            case "updateList":
                                if (!isHidden()) {
                                    // A reload request is ignored while hidden; the fragment does
                                    // not mark it for later.
                                    getFriends(true);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * Ответ от запроса на получение друзей пользователя
     *
     */

    private void setData(JSONArray data) {
        // A null payload leaves the current list and adapter untouched, so the progress bar set up
        // by getFriends stays visible.
        if (data != null) {
            vkUserList = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                // An entry missing id, first_name, last_name or photo_200 throws and is skipped;
                // the rest still load. For example, three entries with one lacking photo_200 give
                // a list of two.
                try {
                    JSONObject jo        = data.getJSONObject(i);
                    long userId          = jo.getLong("id");
                    String userName      = jo.getString("first_name")+" "+jo.getString("last_name");
                    String userCover     = jo.getString("photo_200");
                    VKUser vkUser = new VKUser(userId, userName, userCover);
                    vkUserList.add(vkUser);
                } catch (Exception ignored) {}
            }
            setUserlists();
        }
    }

    /**
     *
     * Отображаем данные
     *
     */

    private void setUserlists() {
        // Every call builds a new adapter rather than updating the old one, so scroll position is
        // not kept across refreshes.
        setEmptyText();
        vkUserAdapter = new VKUserAdapter(getActivity(), vkUserList, listener);
        recyclerView.setAdapter(vkUserAdapter);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        if (getActivity() != null) {
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down));
        }
        // Registered on each bind; the context menu entries come from elsewhere.
        registerForContextMenu(recyclerView);
    }

    /**
     *
     * Установка пустого текста
     *
     */

    private void setEmptyText() {
        // The empty message needs a non-null list with zero items and an attached activity for
        // getResources. A null list hides the message, like a non-empty one.
        boolean empty = vkUserList != null && vkUserList.size() == 0 && getActivity() != null;
        if (empty) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.animateText(getResources().getString(R.string.txt_empty_list));
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     *
     * Присоединение
     *
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here stops any host that cannot receive user clicks from hosting this fragment.
        if (context instanceof VKUserListener) {
            listener = (VKUserListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement VKUserListener");
        }
    }
    /**
     *
     * Отключение фрагмента и обнуление слушателей
     *
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     *
     * Нажатие
     *
     */
    @Override
    public void onClick(View v) {
        // Both menu ids post the same "openMenu" event addressed to MainActivity; only
        // ic_vk_friends_menu is registered in this fragment.
        switch (v.getId()) {
            case R.id.ic_vk_popular_menu:
                EventBus.getDefault().post(new Data(new String[] { MainActivity.class.getSimpleName() }, "openMenu"));
                break;
            case R.id.ic_vk_friends_menu:
                EventBus.getDefault().post(new Data(new String[] { MainActivity.class.getSimpleName() }, "openMenu"));
                break;
        }
    }

    /**
     *
     * Обновление списка
     *
     */

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once, and the centred progress bar shows loading
        // instead.
        refreshView.setRefreshing(false);
        getFriends(true);
    }
}
