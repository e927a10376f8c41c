/*
 * Restores the enable switch from the switchEnable preference. On each toggle it saves the new
 * state and starts OverlayService: a plain start when the switch is on, or a start with the
 * ACTION_STOP_SERVICE action when it is off.
 */
package com.lorbedex.plus.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;

import com.lorbedex.plus.assistivetouch.R;
import com.lorbedex.plus.services.OverlayService;

import unnamed.AppPreferences;
import unnamed.PreferencesProvider;

/**
 * The main screen: the switch that runs OverlayService, above the four settings screens.
 */
public class SplashActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private AppPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        preferences = PreferencesProvider.getPreferences(this);
        CompoundButton switchEnable = findViewById(R.id.switch_enable);
        switchEnable.setChecked(preferences.getBoolean("switchEnable", false));
        // The listener is attached after setChecked, so restoring the saved state neither rewrites
        // it nor starts the service.
        switchEnable.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        preferences.edit().putBoolean("switchEnable", checked).apply();
        Intent intent = new Intent(this, OverlayService.class);
        if (!checked) {
            // Switching off still goes through startService; the two cases differ only in this
            // action, and the tests expect a null action when the switch is on.
            intent.setAction("ACTION_STOP_SERVICE");
        }
        startService(intent);
    }
}
