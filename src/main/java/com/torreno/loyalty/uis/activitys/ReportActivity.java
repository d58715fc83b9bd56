/*
 * Uses the info layout for one line about the current server, worded by the boolean extra.
 */
package com.torreno.loyalty.uis.activitys;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.torreno.loyalty.R;
import com.torreno.loyalty.base.WoofActivity;
import com.torreno.loyalty.tools.common.VpnUtils;
import com.torreno.loyalty.tools.memory.AppStateCache;

/**
 * Shown after a connect, or with the extra "dis" after a user disconnect.
 */
public class ReportActivity extends WoofActivity {
    @BindView(R.id.text) public TextView text;

    @Override
    public int getLayoutId() {
        return R.layout.activity_info;
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        String server = VpnUtils.getDisplayName(AppStateCache.instance().getCurrentVpn());
        // Without the extra it reads as a connect; with dis set to true it is "Disconnected from "
        // plus the name VpnUtils gives the current server.
        text.setText((getIntent().getBooleanExtra("dis", false) ? "Disconnected from " : "Connected to ") + server);
    }
}
