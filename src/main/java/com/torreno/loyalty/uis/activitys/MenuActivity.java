/*
 * Info screen using the activity_info layout: its text is the app name, " v", and the version name
 * from VpnUtils. It posts no events and handles none, though WoofActivity still registers it on
 * the bus.
 */
package com.torreno.loyalty.uis.activitys;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.torreno.loyalty.R;
import com.torreno.loyalty.base.WoofActivity;
import com.torreno.loyalty.tools.common.VpnUtils;

public class MenuActivity extends WoofActivity {
    @BindView(R.id.text) public TextView text;

    @Override
    public int getLayoutId() {
        return R.layout.activity_info;
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        text.setText(getString(R.string.app_name) + " v" + VpnUtils.getAppVersionName());
    }
}
