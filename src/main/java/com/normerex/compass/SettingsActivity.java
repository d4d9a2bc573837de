package com.normerex.compass;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.normerex.compass.utils.AppManager;

/**
 * Chooses the coordinate format; the radio buttons stand in the order of cordType (0 DMS, 1
 * decimal degrees, 2 degrees and decimal minutes).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        RadioGroup rgCordType = findViewById(R.id.rgCordType);
        ((RadioButton) rgCordType.getChildAt(AppManager.getInstance().cordType)).setChecked(true);
        rgCordType.setOnCheckedChangeListener((group, checkedId) -> {
            // The checked button's position in the group becomes the stored value, so the layout
            // order defines the codes.
            AppManager.getInstance().cordType = group.indexOfChild(group.findViewById(checkedId));
            AppManager.getInstance().save();
        });
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }
}
