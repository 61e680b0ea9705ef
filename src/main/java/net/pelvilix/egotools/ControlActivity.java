/*
 * Inflates the activity_control layout as its content and adds no listeners, state or Bluetooth
 * handling.
 */
package net.pelvilix.egotools;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ControlActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
    }
}
