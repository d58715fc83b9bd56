/*
 * Failure screen: with the VPN_PERMISSION extra it asks for the permission, otherwise it shows the
 * last clean OpenVPN log message; retry closes with RESULT_OK.
 */
package com.torreno.loyalty.uis.activitys;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.torreno.loyalty.R;
import com.torreno.loyalty.base.WoofActivity;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * Shown for a result after a failed connect; retry returns RESULT_OK so the connect starts again.
 */
public class FailedActivity extends WoofActivity {
    @BindView(R.id.text) public TextView text;

    @Override
    public int getLayoutId() {
        return R.layout.activity_failed;
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // The extra defaults to false, so a plain start shows the log message.
        if (getIntent().getBooleanExtra("VPN_PERMISSION", false)) {
            text.setText("Woof needs the VPN permission to connect.");
        } else {
            text.setText("Connection failed: " + VpnStatus.getLastCleanLogMessage(this));
        }
    }

    @OnClick(R.id.retry)
    public void onRetry() {
        // Set before finish, since the result is delivered as the screen closes; leaving with back
        // gives RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }
}
