package com.belronor.android.weather.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belronor.android.weather.R;

/**
 * The launcher activity: hosts the app's screens inside its root layout.
 */
public class WSIMasterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_root_view);
    }
}
