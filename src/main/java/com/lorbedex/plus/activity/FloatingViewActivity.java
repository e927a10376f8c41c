/*
 * Lets the user pick the floating button's size on a seek bar and its colour from tagged swatches.
 * Each change is applied to the default preferences, and then OverlayService is started with the
 * extraChangeFloatingSizeColor flag set. The seek bar works in offsets from MIN_FLOATING_SIZE, so
 * onCreate subtracts the minimum and onProgressChanged adds it back.
 */
package com.lorbedex.plus.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;

import com.lorbedex.plus.assistivetouch.R;
import com.lorbedex.plus.services.OverlayService;

import unnamed.AppPreferences;
import unnamed.PreferencesProvider;

/**
 * Sets the floating button's size in dp and its colour, and applies each change to the shown button.
 */
public class FloatingViewActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Smallest size the bar can give: progress 0 saves 30, and the default 60 shows as progress
     * 30.
     */
    private static final int MIN_FLOATING_SIZE = 30;
    private AppPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floating_view);
        preferences = PreferencesProvider.getPreferences(this);
        SeekBar sizeBar = findViewById(R.id.seek_bar_size);
        // With no saved size the default 60 becomes progress 30, and a saved 80 becomes progress
        // 50.
        sizeBar.setProgress(preferences.getInt("floating_size_choice", 60) - MIN_FLOATING_SIZE);
        // The listener is attached after the initial setProgress, so opening the screen saves
        // nothing and starts no service.
        sizeBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires on every step of the bar, so each step saves and restarts the service; for
        // example, progress 50 saves 80.
        save(preferences.edit().putInt("floating_size_choice", MIN_FLOATING_SIZE + progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void onColorClick(View view) {
        // The swatch's tag must be a colour string that Color.parseColor accepts; an unparsable
        // string makes it throw IllegalArgumentException.
        save(preferences.edit().putInt("floating_color_choice", Color.parseColor((String) view.getTag())));
    }

    private void save(SharedPreferences.Editor editor) {
        // apply updates the in-memory preferences at once, so a later read in this process already
        // sees the new value when the service start arrives.
        editor.apply();
        startService(new Intent(this, OverlayService.class).putExtra("extraChangeFloatingSizeColor", true));
    }
}
