/*
 * Lists servers from AppStateCache, or loads them from the backend when the cache is empty and
 * stores the result. show fills the adapter and starts ping measurement, whose callback redraws
 * the rows; each row reads its ping from the VpnInfo's time. A tap posts the tapped server under
 * the tag "click vpn" and closes the screen.
 */
package com.torreno.loyalty.uis.activitys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnItemClick;

import com.torreno.loyalty.R;
import com.torreno.loyalty.base.WoofActivity;
import com.torreno.loyalty.https.bean.VpnInfo;
import com.torreno.loyalty.https.newhttp.NetworkApi;
import com.torreno.loyalty.tools.common.VpnUtils;
import com.torreno.loyalty.tools.memory.AppStateCache;

import org.simple.eventbus.EventBus;

import java.util.List;

import callback.ResultCallback;

/**
 * The server list with ping times; a tap posts the server with tag "click vpn" and closes.
 */
public class ServersActivity extends WoofActivity {
    @BindView(R.id.list) public ListView list;

    private ArrayAdapter<VpnInfo> adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_servers;
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        adapter = new ArrayAdapter<VpnInfo>(this, R.layout.item_server) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
                // Reuses a recycled row when the list passes one; only new rows are inflated.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_server, parent, false);
                }
                VpnInfo info = getItem(position);
                VpnUtils.loadRoundedImage(getContext(), VpnUtils.getIconResId(info), view.findViewById(R.id.icon), 4);
                // A time of 0 means no ping yet and gives no suffix; 85 appears as "  85 ms".
                String ping = info.getTime() == 0 ? "" : "  " + info.getTime() + " ms";
                ((TextView) view.findViewById(R.id.name)).setText(VpnUtils.getDisplayName(info) + ping);
                return view;
            }
        };
        list.setAdapter(adapter);
        List<VpnInfo> servers = AppStateCache.instance().getVpnList();
        if (servers == null || servers.isEmpty()) {
            // Only onSuccess is handled; on failure the list stays empty.
            NetworkApi.getInstance().loadListView(new ResultCallback<List<VpnInfo>>() {
                @Override
                public void onSuccess(List<VpnInfo> data) {
                    AppStateCache.instance().setVpnList(data);
                    show(data);
                }
            });
        } else {
            // Server info older than 30 minutes is fetched again.
            NetworkApi.getInstance().refreshVpnInfo(servers);
            // The cached list is shown at once while the refresh runs.
            show(servers);
        }
    }

    private void show(List<VpnInfo> servers) {
        // Clearing first keeps a second call from listing each server twice.
        adapter.clear();
        adapter.addAll(servers);
        // The callback only redraws; the times are written into the VpnInfo objects the adapter
        // already holds.
        VpnUtils.measurePings(servers, () -> adapter.notifyDataSetChanged());
    }

    @OnItemClick(R.id.list)
    public void onServerClick(int position) {
        // The tag must match the subscriber's exactly, or the tap reaches no one.
        EventBus.getDefault().post(adapter.getItem(position), "click vpn");
        finish();
    }
}
