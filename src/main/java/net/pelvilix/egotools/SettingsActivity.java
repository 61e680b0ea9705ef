package net.pelvilix.egotools;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opened by the home screen's settings button. The rest of this screen is not in this project:
 * it shows its own layout only.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
