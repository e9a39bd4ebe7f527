/*
 * Shows the update notice's text under the app toolbar, in the same layout InstructionsActivity
 * uses; unlike that screen it stores no flag, so opening it writes no preference.
 */
package com.teldedex.batteryguru.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.utility.ViewHelper;

/**
 * Opened from AppMonitor's update notice: shows what the update brings.
 */
public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        ViewHelper.setUpToolbar(this);
        ViewHelper.setText(this, R.id.notice_text, getString(R.string.update_text));
    }
}
