/*
 * Shows VK account and cache settings from a preference XML and handles taps on three of its rows.
 * onCreate loads the XML, looks up the rows and the shared preferences, builds the two
 * multi-choice dialogs, then fills the login row; the dialogs read pref, so initPreferences must
 * run first. The login row's summary text doubles as state: onPreferenceClick compares it with the
 * login and logout strings to pick the Helper call. loginVK and logoutVK events on the bus refresh
 * that row while the fragment is started.
 */
package com.valnerix.android.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.android.R;
import com.valnerix.android.activity.DisableAdsActivity;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.model.Data;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.File;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class VKSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
    /**
     * Routing key checked in onEvent against each Data tag.
     */
    private final String TAG = VKSettingsFragment.class.getSimpleName();

    private SharedPreferences pref;
    private Helper helper;

    private static final String KEY_VK_LOGIN_LOGOUT = "vk_login_logout";
    private static final String KEY_AUTO_CACHE = "auto_cache";
    private static final String KEY_CLEAR_CACHE = "clear_cache";

    private Preference vkLoginLogout;
    private Preference autoCache;
    private Preference clearCache;

    /**
     * Built once in initDialogs and stays null if no activity was available in onCreate.
     */
    private MaterialDialog clearCacheDialog;

    private MaterialDialog autoCacheCategoryDialog;

    /**
     * Left empty because the XML is loaded in onCreate through addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.vk_settings_preferences);
        initPreferences();

        // Both dialogs need an activity context to build.
        if (getActivity() != null) {
            initDialogs();
        }

        setOnPreferenceClickListener(
                vkLoginLogout,
                clearCache,
                autoCache);
        setPreferenceData();
    }

    private void initDialogs() {
        clearCacheDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.txt_choose_category)
                .items(R.array.pref_clear_cache_category_entries)
                .itemsCallbackMultiChoice(null, (dialog, which, text) -> {
                    // Each checked index clears the database category with the same number and its
                    // matching folder, from 0 with "/m" to 4 with "/o"; any other index does
                    // nothing.
                    for (int i : which) {
                        switch (i) {
                            case 0: {
                                SQLite.getInstance(getActivity()).clearCacheDbByCategory(0);
                                clearDir("/m");
                                break;
                            }
                            case 1: {
                                SQLite.getInstance(getActivity()).clearCacheDbByCategory(1);
                                clearDir("/s");
                                break;
                            }
                            case 2: {
                                SQLite.getInstance(getActivity()).clearCacheDbByCategory(2);
                                clearDir("/p");
                                break;
                            }
                            case 3: {
                                SQLite.getInstance(getActivity()).clearCacheDbByCategory(3);
                                clearDir("/r");
                                break;
                            }
                            case 4: {
                                SQLite.getInstance(getActivity()).clearCacheDbByCategory(4);
                                clearDir("/o");
                                break;
                            }
                        }
                    }
                    return true;
                })
                .positiveText(R.string.txt_clear_cache)
                .negativeText(R.string.txt_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();


        autoCacheCategoryDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.txt_choose_category)
                .items(R.array.pref_cache_category_entries)
                .itemsCallbackMultiChoice(null, (dialog, which, text) -> {
                    // Checking items 0 and 2 stores "[0, 2]"; checking none stores "[]", the same
                    // format setChoosenAutoCacheIndicates parses.
                    if (which.length >= 1) {
                        pref.edit().putString("auto_cache_categories", Arrays.toString(which)).apply();
                    } else {
                        pref.edit().putString("auto_cache_categories", Arrays.toString(new Integer[0])).apply();
                    }
                    return true;
                })
                .positiveText(R.string.txt_choose)
                .negativeText(R.string.txt_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .cancelListener(dialog -> setChoosenAutoCacheIndicates())
                .build();

        // Needs the dialog already built, as it writes the saved indices into it.
        setChoosenAutoCacheIndicates();
    }

    private void clearDir(String category) {
        File file;

        // The root is the removable card when use_sd_card is on, otherwise the primary external
        // storage; the category string names the subfolder.
        if (pref.getBoolean("use_sd_card", false)) {
            file = new File(helper.getRemovableSdCardPath() + "/.Frogo Player" + category);
        } else {
            file = new File(Environment.getExternalStorageDirectory().toString() + "/.Frogo Player" + category);
        }

        helper.deleteRecursive(file);

        // Shown once per cleared category, so clearing three categories shows three toasts.
        Toast.makeText(getActivity(), R.string.msj_successful, Toast.LENGTH_SHORT).show();
    }

    private void setChoosenAutoCacheIndicates() {
        int i = 0;
        String sample = pref.getString("auto_cache_categories", Arrays.toString(new Integer[0]));
        // Trace: "[0, 2]" becomes "0, 2", then ["0", "2"], then indices 0 and 2. "[]" becomes ""
        // and splits to one empty entry, which is skipped, so the dialog's selection is left as it
        // was.
        String[] split = sample.replace("[", "").replace("]", "").split(", ");
        if (split.length >= 1) {
            Integer[] arr = new Integer[split.length];
            while (i < split.length) {
                if (!split[i].equals("")) {
                    arr[i] = Integer.valueOf(split[i]);
                    // Called for each parsed entry with the array filled so far; the last call
                    // carries the full set.
                    autoCacheCategoryDialog.setSelectedIndices(arr);
                }
                i++;
            }
        }
    }

    private void setPreferenceData() {
        // "default" marks a missing value: VK disabled shows disabled, no user_id shows login, a
        // cached name shows the name with logout, and otherwise the profile is fetched.
        if (!pref.getBoolean("vk_enable", false)) {
            vkLoginLogout.setTitle("");
            vkLoginLogout.setSummary(getActivity().getResources().getString(R.string.txt_disabled));
        } else {
            if (pref.getString("user_id", "default").equals("default")) {
                vkLoginLogout.setTitle("");
                vkLoginLogout.setSummary(getActivity().getResources().getString(R.string.txt_login));
            } else {
                if (!pref.getString("name", "default").equals("default")) {
                    vkLoginLogout.setTitle(pref.getString("name", "default") + " " + pref.getString("surname", "default"));
                    vkLoginLogout.setSummary(getActivity().getResources().getString(R.string.txt_logout));
                } else {
                    VKParameters params = VKParameters.from(
                            "fields", "photo_200",
                            "count", 1,
                            "access_token", pref.getString("access_token", "default"),
                            "owner_id", pref.getString("user_id", "default"));
                    // Fetches the user's own profile with the stored token; onComplete caches
                    // photo_200, name and surname, so later calls take the cached-name branch
                    // without a request.
                    VKRequest request = VKApi.users().get(params);
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            try {
                                JSONObject profile = response.json.getJSONArray("response").getJSONObject(0);
                                String photo = profile.getString("photo_200");
                                String name = profile.getString("first_name");
                                String surname = profile.getString("last_name");
                                pref.edit().putString("photo_200", photo).putString("name", name).putString("surname", surname).apply();
                                vkLoginLogout.setTitle(pref.getString("name", "default") + " " + pref.getString("surname", "default"));
                                vkLoginLogout.setSummary(getActivity().getResources().getString(R.string.txt_logout));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            // Without the profile the row still offers the logout.
                            if (getActivity() != null)
                                vkLoginLogout.setSummary(getActivity().getResources().getString(R.string.txt_logout));
                        }
                    });
                }
            }
        }
    }

    private void setOnPreferenceClickListener(Preference... preferences) {
        for (Preference preference : preferences) {
            preference.setOnPreferenceClickListener(this);
        }
    }

    private void initPreferences() {
        // The application context is passed to the Helper instead of the activity.
        helper = Helper.getInstance(getActivity().getApplicationContext());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        vkLoginLogout = findPreference(KEY_VK_LOGIN_LOGOUT);
        autoCache = findPreference(KEY_AUTO_CACHE);
        clearCache = findPreference(KEY_CLEAR_CACHE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guarded because onStart can run again after a stop, and registering twice with EventBus
        // throws.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * As a sticky subscriber it also receives the last sticky Data event on registration, so a
     * sticky login posted while stopped still refreshes the row.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTag() != null) {
            for (String tag : data.getTag()) {
                if (tag.equals(TAG)) {
                    if (data.getAction() != null) {
                        switch (data.getAction()) {
                            case "loginVK":
                            case "logoutVK": {
                                setPreferenceData();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Always returns false, whatever the row.
        switch (preference.getKey()) {
            case KEY_CLEAR_CACHE: {
                clearCacheDialog.show();
                break;
            }
            case KEY_VK_LOGIN_LOGOUT: {
                // A summary matching neither string, such as the disabled text, makes the tap do
                // nothing.
                if (preference.getSummary().equals(getActivity().getResources().getString(R.string.txt_login))) {
                    helper.loginVK(getActivity());
                } else if (preference.getSummary().equals(getActivity().getResources().getString(R.string.txt_logout))) {
                    helper.logoutVK(getActivity());
                }
                break;
            }
            case KEY_AUTO_CACHE: {
                // When is_amk is off, the tap opens DisableAdsActivity with a custom transition
                // instead of the category dialog.
                if (pref.getBoolean("is_amk", false)) {
                    autoCacheCategoryDialog.show();
                } else {
                    if (getActivity() != null) {
                        startActivity(new Intent(getActivity(), DisableAdsActivity.class));
                        getActivity().overridePendingTransition(R.anim.enter, R.anim.fade_out);
                    }
                }
                break;
            }
            default:
                break;
        }
        return false;
    }
}
