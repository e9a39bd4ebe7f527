package com.teldedex.batteryguru.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.ViewHelper;

/**
 * Opened from AppMonitor's instructions notice. Once shown, the instructions count as viewed and
 * the notice is no longer posted.
 */
public class InstructionsActivity extends AppCompatActivity {

    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        ViewHelper.setUpToolbar(this);
        ViewHelper.setText(this, R.id.notice_text, getString(R.string.instructions_text));

        // AppMonitor reads this flag from a file of the same name as the key.
        getSharedPreferences(Enumeration.Preferences.VIEWED_INSTRUCTIONS, MODE_PRIVATE)
                .edit()
                .putBoolean(Enumeration.Preferences.VIEWED_INSTRUCTIONS, true)
                .commit();
    }
}
