package com.elmevia;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.elmevia.model.Configs;

/**
 * The main page: shows the tab names that the settings gave.
 */
public class FrameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tabs = new TextView(this);
        tabs.setText(TextUtils.join("  ", Configs.mTabNames));
        setContentView(tabs);
    }
}
