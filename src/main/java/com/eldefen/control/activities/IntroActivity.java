/*
 * Shows the app's intro as a swipeable series of thirteen AppIntro2 slides. Each slide is built by
 * AppIntroFragment.newInstance from a title string, a description string, a drawable and one
 * shared background color. init adds them in display order and sets the progress button, hidden
 * status bar, no vibration and fade transitions. Both Skip and Done let the library handle the
 * press first and then close the activity.
 */
package com.eldefen.control.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.eldefen.control.R;
import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {

        // One light background color is shared by every slide.
        int color = ContextCompat.getColor(getBaseContext(), R.color.EldeFenColorLight);

        addSlide(AppIntroFragment.newInstance(getString(R.string.str_intro), getString(R.string.str_intro_description), R.drawable.intro_hzo, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.mount_device), getString(R.string.mount_dev_description), R.drawable.mount_device, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_turn_on), getString(R.string.intro_turn_on_description), R.drawable.turn_on_device, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_search_dev), getString(R.string.intro_search_dev_desctripton), R.drawable.intro_menue, color));
        // Reuses the previous slide's title with a different description and image.
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_search_dev), getString(R.string.intro_device_key_description), R.drawable.intro_device_key, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_symbol), getString(R.string.intro_symbol_temp_description), R.drawable.intro_temp, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_symbol), getString(R.string.intro_symbol_humidity_description), R.drawable.intro_humidity, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_symbol), getString(R.string.intro_symbol_heating_description), R.drawable.intro_heaton, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_symbol), getString(R.string.intro_symbol_automated_description), R.drawable.intro_automatic, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_control_device), getString(R.string.intro_control_device_description), R.drawable.intro_device_set_level, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_setup_device), getString(R.string.intro_setup_device_description), R.drawable.intro_device_start_setup, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_needEldeFen), getString(R.string.intro_needEldeFen_description), R.drawable.intro_heatshine, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_startagain), getString(R.string.intro_startagain_description), R.drawable.intro_menue_start_intro, color));

        // The progress button is turned on.
        setProgressButtonEnabled(true);

        // The status bar is hidden, vibration is off and slides change with a fade.
        showStatusBar(false);
        setVibrate(false);
        setFadeAnimation();

    }


    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // The library handles the press first, then the activity is closed, so the user returns to
        // the previous screen.
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Done closes the activity in the same way as Skip.
        finish();
    }

}
