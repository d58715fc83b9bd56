/*
 * Shows IP details: it picks an address from AppStateCache, asks NetworkApi about it, and fills
 * the text view from the callback.
 */
package com.torreno.loyalty.uis.activitys;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.torreno.loyalty.R;
import com.torreno.loyalty.base.WoofActivity;
import com.torreno.loyalty.https.bean.IpInfo;
import com.torreno.loyalty.https.newhttp.NetworkApi;
import com.torreno.loyalty.tools.memory.AppStateCache;

import callback.ResultCallback;

/**
 * The IP information of the connected server, or of this device's own address ("" asks for the
 * caller's) when not connected.
 */
public class LocalActivity extends WoofActivity {
    @BindView(R.id.text) public TextView text;

    @Override
    public int getLayoutId() {
        return R.layout.activity_info;
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Both checks are needed: connected with no current server falls back to the empty string
        // instead of throwing.
        String ip = AppStateCache.instance().isConnected() && AppStateCache.instance().getCurrentVpn() != null
                ? AppStateCache.instance().getCurrentVpn().getSiteIp() : "";
        // Placeholder until the callback replaces it; onError is not overridden, so an error
        // leaves it showing.
        text.setText("Loading...");
        NetworkApi.getInstance().loadIpInfo(ip, new ResultCallback<IpInfo>() {
            @Override
            public void onSuccess(IpInfo data) {
                // Null fields print as "null", for example a missing city gives "Spain, null".
                text.setText("IP: " + data.getAddressIp() + "\n" + data.getCountry() + ", " + data.getCity());
            }

            @Override
            public void onFailure() {
                text.setText("IP information is not available.");
            }
        });
    }
}
