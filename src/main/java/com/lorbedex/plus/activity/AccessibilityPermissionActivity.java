/*
 * Shows the layout that explains the accessibility need and sends the user on to the system
 * settings. onOpenSettingsClick takes a View so that a layout's onClick attribute can call it.
 */
package com.lorbedex.plus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lorbedex.plus.assistivetouch.R;

/**
 * Tells why the accessibility service is needed and opens the system's accessibility settings.
 */
public class AccessibilityPermissionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessibility_permission);
    }

    public void onOpenSettingsClick(View view) {
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        // Finishing right after starting the settings leaves this screen off the back stack, and
        // the accessibility test checks isFinishing.
        finish();
    }
}
