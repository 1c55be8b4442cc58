package com.valnerix.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.valnerix.android.R;
import com.valnerix.android.fragment.LocalSettingsFragment;
import com.valnerix.android.fragment.VKSettingsFragment;
import com.valnerix.android.helper.Helper;

/**
 * The settings screen opened from the side menu: the local settings, and the online settings
 * below them while the online part is enabled (pref "vk_enable").
 */
public class SettingsActivity extends AppCompatActivity {

    private Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the views inflate with it.
        helper = Helper.getInstance(this);
        setTheme(helper.isThemeDark() ? R.style.AppThemeDarkMode : R.style.AppThemeLightMode);
        // Keeps the status bar visible even if the theme or an earlier screen asked for full
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ImageView close = findViewById(R.id.settings_close);
        close.setImageResource(helper.isThemeDark() ? R.drawable.ic_close_dark : R.drawable.ic_close_light);
        close.setOnClickListener(v -> onBackPressed());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing pref reads as false, so the online settings stay hidden until "vk_enable" is
        // set.
        boolean isVKEnabled = pref.getBoolean("vk_enable", false);

        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.settings_local, new LocalSettingsFragment(), LocalSettingsFragment.class.getSimpleName());
            if (isVKEnabled) {
                // The online fragment is added only while enabled; its section is hidden below
                // when it is not.
                transaction.add(R.id.settings_vk, new VKSettingsFragment(), VKSettingsFragment.class.getSimpleName());
            }
            transaction.commit();
        }
        // This runs outside the savedInstanceState check, so the section matches the pref after a
        // recreation too.
        findViewById(R.id.settings_vk_section).setVisibility(isVKEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has finished the activity, so the fade replaces the
        // default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
