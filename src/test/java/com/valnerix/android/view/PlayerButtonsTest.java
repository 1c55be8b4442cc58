/*
 * Checks that ShuffleButton and RepeatButton, built bare on the application context, write their
 * state to the default shared preferences on each click and update their content description to
 * match. Each assertion reads the preference with a default the button cannot have written, so a
 * missing write fails.
 */
package com.valnerix.android.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.valnerix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The player's shuffle and repeat buttons store the values LocalAudioService and VKAudioService
 * read: shuffle_state 0/1, repeat_state -1 none, 0 all, 1 one.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerButtonsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The application's default preferences, the store the buttons are checked against;
     * Robolectric gives each test a fresh application, so both tests start with nothing stored.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void shuffleClickFlipsTheStoredState() {
        ShuffleButton shuffle = new ShuffleButton(context, null);
        shuffle.performClick();
        assertEquals(1, pref.getInt("shuffle_state", 0));
        assertEquals(context.getString(R.string.cd_shuffle_on), shuffle.getContentDescription());
        shuffle.performClick();
        // Default 1 here, so only a stored 0 passes.
        assertEquals(0, pref.getInt("shuffle_state", 1));
    }

    @Test
    public void repeatClickStepsNoneAllOne() {
        RepeatButton repeat = new RepeatButton(context, null);
        // With no repeat_state stored, a new button starts at none.
        assertEquals(context.getString(R.string.cd_repeat_none), repeat.getContentDescription());
        repeat.performClick();
        // -9 is no state the button uses, so it only shows when nothing was written; the first
        // click steps none to all, 0.
        assertEquals(0, pref.getInt("repeat_state", -9));
        repeat.performClick();
        assertEquals(1, pref.getInt("repeat_state", -9));
        // A new button (the player page opened again) shows the stored state.
        assertEquals(context.getString(R.string.cd_repeat_one), new RepeatButton(context, null).getContentDescription());
        // The third click wraps from one back to none, -1.
        repeat.performClick();
        assertEquals(-1, pref.getInt("repeat_state", -9));
    }
}
