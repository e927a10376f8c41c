/*
 * Previews the real PopupMenuView inside popup_menu_container and lets the colour swatches
 * recolour it. A click saves the parsed colour under popup_menu_color_choice and also paints it
 * straight onto the preview, because the view reads the saved colour only when it is attached.
 */
package com.lorbedex.plus.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.lorbedex.plus.assistivetouch.R;

import unnamed.FloatingButtonView;
import unnamed.PopupMenuView;
import unnamed.PreferencesProvider;

/**
 * Shows the popup menu as it will look, with the choice of its colour.
 */
public class PopupMenuActivity extends AppCompatActivity {
    private PopupMenuView popupMenuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_menu);
        popupMenuView = new PopupMenuView(this);
        ((ViewGroup) findViewById(R.id.popup_menu_container)).addView(popupMenuView);
    }

    public void onColorClick(View view) {
        int color = Color.parseColor((String) view.getTag());
        PreferencesProvider.getPreferences(this).edit().putInt("popup_menu_color_choice", color).apply();
        // The cast inside applyColor holds because PopupMenuView sets a round GradientDrawable
        // when it is attached, which happens before any click can arrive.
        FloatingButtonView.applyColor(color, popupMenuView.getBackground());
    }
}
