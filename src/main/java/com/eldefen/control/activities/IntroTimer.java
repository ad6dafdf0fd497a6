/*
 * Shows a five-slide AppIntro2 walkthrough for the automatic timer settings. It is built the same
 * way as the main intro: each slide combines a title, a description, a drawable and one shared
 * color. Skip and Done both call the library's handler and then close the activity.
 */
package com.eldefen.control.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.eldefen.control.R;
import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroTimer extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {

        int color = ContextCompat.getColor(getBaseContext(), R.color.EldeFenColorLight);

        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_setup_automated_description), getString(R.string.intro_setup_device_timer_description), R.drawable.intro_setting_automatic1, color));
        // Shares its title and image with the first slide and adds a different description.
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_setup_automated_description), getString(R.string.intro_setup_device_timer1Setting_description), R.drawable.intro_setting_automatic1, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_setup_automated_description), getString(R.string.intro_setup_device_timer2Setting_description), R.drawable.intro_setting_automatic2, color));
        // Same title, text and image as the automatic-mode slide in IntroActivity.
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_symbol), getString(R.string.intro_symbol_automated_description), R.drawable.intro_automatic, color));
        addSlide(AppIntroFragment.newInstance(getString(R.string.intro_setup_automated_description), getString(R.string.intro_setup_device_timer_poweroff), R.drawable.intro_device_start_setup, color));

        setProgressButtonEnabled(true);

        showStatusBar(false);
        setVibrate(false);
        setFadeAnimation();

    }


    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // The activity closes after the library has handled Skip.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

}
