/*
 * Drives one VPN screen that starts and stops an OpenVPN tunnel, shows its state as a
 * rotating-ring animation and a status label, and wraps each connect and disconnect in
 * interstitial ads. A user tap, a server pick or a status event from VpnStatus leads to
 * changeVpnState, which redraws the screen, records the state in AppStateCache and arms timed
 * handler messages. MessageHandler later turns those messages into new state changes, ad shows or
 * the elapsed-time tick. The status label text doubles as the current UI state: many branches
 * compare it before acting, so a transition is skipped when its label is already shown. The bound
 * service, the shared AppStateCache and the flags handleDisconnect, shouldReconnect,
 * canCancelConnect and ignoreDisconnect tie these paths together.
 */
package com.torreno.loyalty.uis.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.torreno.loyalty.R;
import com.torreno.loyalty.base.WoofActivity;
import com.torreno.loyalty.https.bean.ConnectInfo;
import com.torreno.loyalty.https.bean.VpnInfo;
import com.torreno.loyalty.https.newhttp.NetworkApi;
import com.torreno.loyalty.tools.common.VpnUtils;
import com.torreno.loyalty.tools.dialog.ConfirmDialog;
import com.torreno.loyalty.tools.dialog.ExitDialog;
import com.torreno.loyalty.tools.memory.AppStateCache;
import com.torreno.loyalty.tools.memory.ConnectionNotifier;
import com.torreno.loyalty.tools.memory.TrafficStatsManager;
import com.torreno.loyalty.uis.advertising.inter.InterstitialAdManager;
import com.torreno.loyalty.uis.advertising.statics.BannerAdManager;
import com.github.penfeizhou.animation.apng.APNGDrawable;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.List;

import listeners.OnFinishCallback;
import listeners.OnVpnSelectedCallback;
import callback.ResultCallback;

import adevents.AdListener;

import adunits.StatsAd;

import adviews.StaticsHelper;

import com.github.penfeizhou.animation.loader.AssetStreamLoader;

/**
 * Screen activity that also listens to VpnStatus so tunnel state changes reach the UI; each
 * listener callback is forwarded through uiHandler instead of touching views directly.
 */
public class VpnActivity extends WoofActivity
        implements VpnStatus.StateListener {
    /**
     * These codes are used both as UI states for changeVpnState and as message codes for
     * uiHandler, where several carry a different job (see handleMessage); a code is pending at
     * most once, because every send helper first removes any queued message with the same code.
     */
    public static final int DISCONNECT = 0;
    public static final int DISCONNECTING = 1;
    public static final int CONNECT = 2;
    public static final int CONNECTING = 3;
    public static final int VPN_PERMISSION_REQUEST = 4;
    public static final int FAILED_REQUEST = 5;
    public static final int START_VPN_PROFILE = 6;
    public static final int LAUNCH_PROFILE = 7;
    public static final int ON_CONNECTED = 8;
    public static final int ON_DISCONNECTED = 9;
    public static final int CONNECT_TIMEOUT = 10;

    /**
     * Created in the constructor, so it is tied to the looper of the thread that builds the
     * activity; onDestroy sets it to null, after which every send and remove helper does nothing.
     */
    public MessageHandler uiHandler;
    /**
     * Static so the ServiceConnection callbacks can set it; it stays null until the bind in
     * onCreate completes, and stopVpn skips the remote stop call while it is null.
     */
    private static IOpenVPNServiceInternal vpnService;
    /**
     * One-shot flag: when true, the next ON_DISCONNECTED message only clears it instead of
     * changing state.
     */
    private boolean ignoreDisconnect = false;
    /**
     * Guards against binding twice and tells onDestroy whether an unbind is needed.
     */
    private boolean serviceBound = false;

    private Animation rotateAntiClockwise;
    private Animation rotateClockwise;

    /**
     * Stores the service proxy on connect and clears it on disconnect, so stopVpn can reach the
     * running OpenVPN service.
     */
    private ServiceConnection vpnServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    VpnActivity.setVpnService(IOpenVPNServiceInternal.Stub.asInterface(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    setVpnService(null);
                }
            };

    /**
     * Banner currently attached to mLayoutStatics; the previous one is released before a new one
     * replaces it.
     */
    private StatsAd statsAd;
    /**
     * Set from the "call" intent extra; the first onResume after such a start clears it and skips
     * the banner load.
     */
    private boolean startedFromCall = false;
    /**
     * Time in milliseconds when the banner was last shown, or -1 when none is shown; onResume
     * reloads the banner when it is -1 or VpnUtils reports it due.
     */
    private long statsShownTime = -1;
    /**
     * False while a connect must not be cancelled by a tap; CONNECTING clears it, and the 40 s
     * FAILED_REQUEST message or the end of an ad sets it again.
     */
    private boolean canCancelConnect = true;
    /**
     * Whether a DISCONNECT while started should restart the tunnel once; startVpn writes its
     * argument here.
     */
    private boolean shouldReconnect = true;
    /**
     * When false, DISCONNECTED and NOPROCESS status events are not forwarded, so a deliberate stop
     * during a server switch or retry does not show the failure screen.
     */
    private boolean handleDisconnect = true;

    private APNGDrawable disconnectApng;

    /**
     * Static setter used by the ServiceConnection; it returns the value it stored.
     */
    public static IOpenVPNServiceInternal setVpnService(IOpenVPNServiceInternal service) {
        vpnService = service;
        return service;
    }

    /**
     * The handler must exist before any state change, since the send helpers silently drop
     * messages when it is null.
     */
    public VpnActivity() {
        uiHandler = new MessageHandler(this);
    }

    /**
     * The static accessors below let the anonymous listeners and the inner handler read and write
     * this activity's private fields; each setter returns the value it stored.
     */
    public static boolean setHandleDisconnect(VpnActivity vpnActivity, boolean handle) {
        vpnActivity.handleDisconnect = handle;
        return handle;
    }

    public static boolean setCanCancelConnect(VpnActivity vpnActivity, boolean canCancel) {
        vpnActivity.canCancelConnect = canCancel;
        return canCancel;
    }

    public static void connectWithAdFor(VpnActivity vpnActivity, boolean hide) {
        vpnActivity.connectWithAd(hide);
    }

    public static void disconnectWithAdFor(VpnActivity vpnActivity, boolean hide) {
        vpnActivity.disconnectWithAd(hide);
    }

    public static boolean getIgnoreDisconnect(VpnActivity vpnActivity) {
        return vpnActivity.ignoreDisconnect;
    }

    public static boolean setIgnoreDisconnect(VpnActivity vpnActivity, boolean ignore) {
        vpnActivity.ignoreDisconnect = ignore;
        return ignore;
    }

    public static long setStatsShownTime(VpnActivity vpnActivity, long time) {
        vpnActivity.statsShownTime = time;
        return time;
    }

    public static StatsAd getStatsAd(VpnActivity vpnActivity) {
        return vpnActivity.statsAd;
    }

    public static StatsAd setStatsAd(VpnActivity vpnActivity, StatsAd statsAd) {
        vpnActivity.statsAd = statsAd;
        return statsAd;
    }

    /**
     * When hide is true the state goes straight to CONNECT; otherwise any pending interstitial is
     * cancelled and one is shown with argument 1, and CONNECT is applied only when it closes.
     */
    private void connectWithAd(boolean hide) {
        if (hide) {
            changeVpnState(CONNECT, null);
            return;
        }
        InterstitialAdManager.getInstance().cancel();
        InterstitialAdManager.getInstance().show(VpnActivity.this, 1, new AdListener() {
            @Override
            public void onAdClosed(boolean hide) {
                changeVpnState(CONNECT, null);
            }
        });
    }

    /**
     * Same pattern as connectWithAd but with argument 2, ending in DISCONNECT with "user
     * disconnect", which routes to ReportActivity.
     */
    private void disconnectWithAd(boolean hide) {
        if (hide) {
            changeVpnState(DISCONNECT, "user disconnect");
            return;
        }
        InterstitialAdManager.getInstance().cancel();
        InterstitialAdManager.getInstance().show(VpnActivity.this, 2, new AdListener() {
            @Override
            public void onAdClosed(boolean hide) {
                changeVpnState(DISCONNECT, "user disconnect");
            }
        });
    }

    /**
     * Toggles both tap targets at once; startVpn turns them off when a connect begins from a tap
     * and back on once the permission check passes.
     */
    private void setCardsClickable(boolean flag) {
        lyCon.setClickable(flag);
        lyDog.setClickable(flag);
    }

    /**
     * Loads a banner with argument 3 and keeps the container visibility and statsShownTime in step
     * with what is shown: a loaded ad sets the current time, a missing or hidden one resets it to
     * -1.
     */
    private void showStatsAd() {
        BannerAdManager.getInstance().load(this, 3, new AdListener() {

            @Override
            public boolean canShowAd() {
                return !isFinishing();
            }

            @Override
            public void onAdLoaded(StatsAd statsAd) {
                // Results that arrive after the activity began finishing are dropped, so no view
                // of a closing screen is touched.
                if (!isFinishing()) {
                    if (statsAd != null) {
                        mLayoutStatics.setVisibility(View.VISIBLE);
                        // Releases the old banner before storing the new one, so only one banner
                        // is held at a time.
                        if (getStatsAd(VpnActivity.this) != null)
                            getStatsAd(VpnActivity.this).release();
                        setStatsAd(VpnActivity.this, statsAd);
                        StaticsHelper.attach(mLayoutStatics, getStatsAd(VpnActivity.this), VpnActivity.this);
                        setStatsShownTime(VpnActivity.this, System.currentTimeMillis());
                    } else {
                        mLayoutStatics.setVisibility(View.GONE);
                        setStatsShownTime(VpnActivity.this, -1);
                    }
                }
            }

            @Override
            public void onAdHidden() {
                mLayoutStatics.setVisibility(View.GONE);
                setStatsShownTime(VpnActivity.this, -1);
            }
        });
    }

    /**
     * Views injected by ButterKnife; the base activity is expected to bind them before onCreate
     * uses them.
     */
    @BindView(R.id.btn) public TextView btn;
    @BindView(R.id.btn_img) public ImageView btnImg;
    @BindView(R.id.country) public ImageView country;
    @BindView(R.id.dis_apng) public ImageView disApng;
    @BindView(R.id.dog) public ImageView dog;
    @BindView(R.id.inside) public ImageView inside;
    @BindView(R.id.ip) public TextView ip;
    @BindView(R.id.ly_con) public RelativeLayout lyCon;
    @BindView(R.id.ly_con_btn) public LinearLayout lyConBtn;
    @BindView(R.id.ly_dog) public RelativeLayout lyDog;
    @BindView(R.id.layoutStatics) public FrameLayout mLayoutStatics;
    @BindView(R.id.name) public TextView name;
    @BindView(R.id.outside) public ImageView outside;
    @BindView(R.id.state) public TextView state;

    /**
     * Creates the drawable only once and reuses it, so the repeated calls from each DISCONNECT
     * keep a single animation instance.
     */
    private void showDisconnectedApng() {
        // Load the disconnected animation as an APNG drawable
        lyConBtn.setVisibility(View.GONE);
        disApng.setVisibility(View.VISIBLE);
        if (null == disconnectApng) {
            disconnectApng = new APNGDrawable(new AssetStreamLoader(this, "dis_con.png"));
            disconnectApng.setLoopLimit(0);
        }
        disApng.setImageDrawable(disconnectApng);
    }

    /**
     * Requires disconnectApng to exist; onCreate calls showDisconnectedApng first, which creates
     * it before any state can reach this method.
     */
    private void hideDisconnectedApng() {
        disconnectApng.reset();
        disconnectApng.stop();
        disApng.setVisibility(View.GONE);
        lyConBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Applies one UI state under the activity lock: it cancels any pending interstitial, redraws
     * the ring, dog, button and label, updates AppStateCache and arms or clears timed messages;
     * most cases return early when their label is already shown.
     */
    @SuppressLint("SetTextI18n")
    public void changeVpnState(int state, String errorMsg) {
        synchronized (this) {
            InterstitialAdManager.getInstance().cancel();
            switch (state) {
                case DISCONNECT:
                    // Any disconnect drops the 20 s connect timeout so it cannot fire a second
                    // DISCONNECT.
                    removeMessage(CONNECT_TIMEOUT);
                    handleDisconnect = true;
                    if (AppStateCache.instance().isStarted() && shouldReconnect) {
                        // Retry once with a fresh config instead of reporting the failure
                        handleDisconnect = false;
                        if (AppStateCache.instance().getCurrentVpn() != null) {
                            AppStateCache.instance().getCurrentVpn().resetConfig();
                        }
                        // startVpn(false) clears shouldReconnect, so a second DISCONNECT during
                        // this retry skips this branch and falls through to the reporting path;
                        // for example, a failed start retries once, then shows FailedActivity.
                        stopVpn();
                        startVpn(false);
                        break;
                    }
                    stopVpn();
                    // Already showing disconnected: the tunnel has been stopped above, and nothing
                    // is re-reported or reopened, except a declined VPN permission, which never
                    // left that label.
                    if (this.state.getText().equals("Woof...Not Connected!")
                            && !"USER_VPN_PERMISSION_CANCELLED".equals(errorMsg)) {
                        break;
                    }
                    // From here on, errorMsg is compared with equals, so this path expects a
                    // non-null message.
                    ConnectionNotifier.getInstance().update(this, true);
                    // Stops the tunnel and clears the tick (DISCONNECTING), the connect ad
                    // fallback (CONNECTING) and the timeout (DISCONNECT) messages, so no timer can
                    // redraw the label after it reads not connected.
                    canCancelConnect = true;
                    stopVpn();
                    removeMessage(DISCONNECT);
                    removeMessage(CONNECTING);
                    TrafficStatsManager.getInstance().stop();
                    removeMessage(DISCONNECTING);
                    this.state.setTextColor(ContextCompat.getColor(this, R.color.wf_679DFA));
                    this.state.setText("Woof...Not Connected!");
                    outside.setImageResource(R.mipmap.circle_outside);
                    outside.clearAnimation();
                    inside.setVisibility(View.VISIBLE);
                    inside.setImageResource(R.mipmap.circle_inside);
                    inside.clearAnimation();
                    dog.setImageResource(R.mipmap.dog_disconnected);
                    showDisconnectedApng();
                    btnImg.setVisibility(View.VISIBLE);
                    btnImg.setImageResource(R.mipmap.icon_light);
                    btn.setText("Paws Here to Connect");
                    // "user disconnect" opens ReportActivity with the "dis" extra and logs code 4;
                    // other messages open FailedActivity only when the app is started or the
                    // permission was declined.
                    if (errorMsg.equals("user disconnect")) {
                        Intent intent = new Intent(VpnActivity.this, ReportActivity.class);
                        intent.putExtra("dis", true);
                        startActivity(intent);
                        NetworkApi.getInstance().reportConnectLog(4, "");
                    } else if (AppStateCache.instance().isStarted()
                            || errorMsg.equals("USER_VPN_PERMISSION_CANCELLED")) {
                        Intent intent = new Intent(VpnActivity.this, FailedActivity.class);
                        if (errorMsg.equals("USER_VPN_PERMISSION_CANCELLED")) {
                            intent.putExtra("VPN_PERMISSION", true);
                        }
                        // The result comes back to onActivityResult as FAILED_REQUEST, where
                        // RESULT_OK resets the config and starts again.
                        startActivityForResult(intent, FAILED_REQUEST);
                        // Log codes: "user cancel" logs code 2 with the message; "network close"
                        // and a declined permission log nothing; every other message logs code 3
                        // with the message.
                        if (errorMsg.equals("user cancel")) {
                            NetworkApi.getInstance().reportConnectLog(2, errorMsg);
                        } else if (!errorMsg.equals("network close") && !errorMsg.equals(
                                "USER_VPN_PERMISSION_CANCELLED")) {
                            NetworkApi.getInstance().reportConnectLog(3, errorMsg);
                        }
                    }
                    AppStateCache.instance().setVpnState(DISCONNECT);
                    break;
                case CONNECT:
                    // Skips the transition when the connected label is already shown.
                    if (this.state.getText().toString().startsWith("Woof! Connected ")) {
                        break;
                    }
                    ConnectionNotifier.getInstance().update(this, false);
                    // Only a connect made while the app is started gets its connect time set here
                    // and triggers the traffic stats, ReportActivity and code 1 log below.
                    boolean reportConnect;
                    if (AppStateCache.instance().isStarted()) {
                        AppStateCache.instance().setConnectTime(System.currentTimeMillis());
                        reportConnect = true;
                    } else {
                        reportConnect = false;
                    }
                    canCancelConnect = true;
                    removeMessage(DISCONNECT);
                    this.state.setTextColor(ContextCompat.getColor(this, R.color.wf_FF8A00));
                    this.state.setText("Woof! Connected 00:00:00");
                    // Falls back to now when no connect time was ever stored, so the elapsed label
                    // never counts from zero epoch.
                    if (AppStateCache.instance().getConnectTime() == 0) {
                        AppStateCache.instance().setConnectTime(System.currentTimeMillis());
                    }
                    // Starts the one-second tick (handler case `DISCONNECTING`). The tick
                    // reschedules itself and redraws "Woof! Connected HH:mm:ss".
                    sendDelayedMessage(DISCONNECTING, 1000);
                    outside.setImageResource(R.mipmap.circle_outside_connected);
                    outside.clearAnimation();
                    inside.setVisibility(View.GONE);
                    inside.clearAnimation();
                    dog.setImageResource(R.mipmap.dog_connected);
                    // Hides the disconnected animation and shows the button row again; it relies
                    // on the drawable created in onCreate.
                    hideDisconnectedApng();
                    btnImg.setVisibility(View.VISIBLE);
                    btnImg.setImageResource(R.mipmap.icon_disconnet);
                    btn.setText("Paws Here to Disconnect");
                    if (reportConnect) {
                        TrafficStatsManager.getInstance().start();
                        startActivity(new Intent(VpnActivity.this, ReportActivity.class));
                        NetworkApi.getInstance().reportConnectLog(1, "");
                        // Resetting to -1 makes the next onResume load a fresh banner.
                        statsShownTime = -1;
                    }
                    AppStateCache.instance().setVpnState(CONNECT);
                    break;
                // Starts the disconnect: after 2 s the handler's CONNECT message shows the
                // disconnect interstitial, which ends in DISCONNECT; ads are preloaded now for the
                // next connect.
                case DISCONNECTING:
                    if (this.state.getText().equals("Wooooof...Disconnecting...")) {
                        break;
                    }
                    canCancelConnect = true;
                    InterstitialAdManager.getInstance().preload(this, false, false);
                    BannerAdManager.getInstance().preload(this, false);
                    AppStateCache.instance().setVpnState(DISCONNECTING);
                    sendDelayedMessage(CONNECT, 2000);
                    removeMessage(DISCONNECT);
                    TrafficStatsManager.getInstance().stop();
                    // Removing DISCONNECTING here stops the elapsed-time tick, so the label set
                    // just below is not overwritten a second later.
                    removeMessage(DISCONNECTING);
                    this.state.setTextColor(ContextCompat.getColor(this, R.color.wf_679DFA));
                    this.state.setText("Wooooof...Disconnecting...");
                    outside.setImageResource(R.mipmap.circle_outside);
                    outside.startAnimation(getRotateAnimation(false));
                    inside.setVisibility(View.VISIBLE);
                    inside.setImageResource(R.mipmap.circle_inside);
                    inside.startAnimation(getRotateAnimation(true));
                    dog.setImageResource(R.mipmap.dog_disconnected);
                    hideDisconnectedApng();
                    btnImg.setVisibility(View.GONE);
                    btn.setText("Wait a moment...");
                    break;
                // Starts a connect and arms three timers: at 20 s CONNECT_TIMEOUT disconnects with
                // an empty message, at 40 s FAILED_REQUEST allows cancelling again, at 60 s
                // DISCONNECT disconnects with "connect time out".
                case CONNECTING:
                    if (this.state.getText().equals("Wooooof...Connecting...")) {
                        break;
                    }
                    ConnectionNotifier.getInstance().update(this, false);
                    AppStateCache.instance().setVpnState(CONNECTING);
                    // A tap on the card cannot cancel during the first 40 s unless an ad event
                    // sets this back to true.
                    canCancelConnect = false;
                    sendDelayedMessage(CONNECT_TIMEOUT, 20000);
                    sendDelayedMessage(FAILED_REQUEST, 40000);
                    removeMessage(DISCONNECTING);
                    sendDelayedMessage(DISCONNECT, 60000);
                    // Clears a pending CONNECTING message, which in the handler would run the
                    // connect ad path.
                    removeMessage(CONNECTING);
                    TrafficStatsManager.getInstance().stop();
                    this.state.setTextColor(ContextCompat.getColor(this, R.color.wf_679DFA));
                    this.state.setText("Wooooof...Connecting...");
                    outside.setImageResource(R.mipmap.circle_outside);
                    outside.startAnimation(getRotateAnimation(false));
                    inside.setVisibility(View.VISIBLE);
                    inside.setImageResource(R.mipmap.circle_inside);
                    inside.startAnimation(getRotateAnimation(true));
                    dog.setImageResource(R.mipmap.dog_disconnected);
                    hideDisconnectedApng();
                    btnImg.setVisibility(View.GONE);
                    btn.setText("Wait a moment...");
                    break;
                // Reached from ON_CONNECTED once the tunnel is up; it clears both connect timeouts
                // but leaves FAILED_REQUEST queued, then shows the connect interstitial before
                // CONNECT is applied.
                case START_VPN_PROFILE:
                    if (!this.state.getText().toString().startsWith("Duration")
                            && AppStateCache.instance().isStarted()) {
                        removeMessage(CONNECT_TIMEOUT);
                        removeMessage(DISCONNECT);
                        InterstitialAdManager.getInstance().loadAndShow(this, 1,
                                new AdListener() {
                                    @Override
                                    public void onAdFailed() {
                                        setCanCancelConnect(VpnActivity.this, false);
                                        // If no ad can be shown, the `CONNECTING` message fires in
                                        // 10 s and finishes the connection with the ad path.
                                        sendDelayedMessage(CONNECTING, 10000);
                                    }

                                    @Override
                                    public void onAdClosed(boolean show_connect) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        setCanCancelConnect(VpnActivity.this, true);
                                        // The ad closed in time, so the 10 s CONNECTING fallback
                                        // from onAdFailed is dropped and cannot run the connect
                                        // path twice.
                                        removeMessage(CONNECTING);
                                        connectWithAdFor(VpnActivity.this, show_connect);
                                    }

                                    @Override
                                    public boolean isAdEnabled() {
                                        return true;
                                    }
                                });
                        BannerAdManager.getInstance().preload(this, true);
                    } else {
                        // Outside that case the connect interstitial is shown directly and CONNECT
                        // follows when it closes.
                        connectWithAd(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on whichever thread VpnStatus reports from; it only posts messages, so the handler does
     * the UI work. A "start_profile" event re-arms disconnect handling for the new tunnel.
     */
    @Override
    public void updateState(String state, String logMessage, int resId, ConnectionStatus level, Intent intent) {
        if (state != null && state.equals("start_profile")) {
            handleDisconnect = true;
        }
        if (state.equals("CONNECTED")) {
            sendMessageNow(ON_CONNECTED);
        } else if ((state.equals("DISCONNECTED") || state.equals("NOPROCESS")) && handleDisconnect) {
            sendMessageNow(ON_DISCONNECTED);
        }
    }

    /**
     * EventBus subscriber for a server pick; a connected tunnel asks for confirmation first,
     * otherwise the switch happens at once.
     */
    @Subscriber(tag = "click vpn")
    public void onVpnSelected(VpnInfo vpnInfo) {
        if (AppStateCache.instance().isConnected()) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setCallback(new OnVpnSelectedCallback() {
                @Override
                public void onSelected() {
                    // The old tunnel is stopped on purpose, so its disconnect event must not reach
                    // the failure path before the new server starts.
                    setHandleDisconnect(VpnActivity.this, false);
                    stopVpn();
                    AppStateCache.instance().setCurrentVpn(vpnInfo);
                    refreshVpnInfo(null);
                    startVpn(true);
                }
            });
            confirmDialog.show();
            return;
        }
        // A connect in progress is also stopped without reporting; an already disconnected tunnel
        // sends no event worth suppressing.
        if (!AppStateCache.instance().isDisconnected()) {
            handleDisconnect = false;
        }
        stopVpn();
        AppStateCache.instance().setCurrentVpn(vpnInfo);
        refreshVpnInfo(null);
        startVpn(true);
    }

    /**
     * Loads each direction once and reuses it; the inner ring uses the clockwise instance and the
     * outer ring the anticlockwise one, so both rings share these two objects across states.
     */
    public Animation getRotateAnimation(boolean isClockwise) {
        if (isClockwise) {
            if (rotateClockwise == null) {
                rotateClockwise = AnimationUtils.loadAnimation(this, R.anim.clockwise);
                rotateClockwise.setInterpolator(new LinearInterpolator());
            }
            return rotateClockwise;
        }
        if (rotateAntiClockwise == null) {
            rotateAntiClockwise = AnimationUtils.loadAnimation(this, R.anim.anticlockwise);
            rotateAntiClockwise.setInterpolator(new LinearInterpolator());
        }
        return rotateAntiClockwise;
    }

    /**
     * Also subscribed to the "init vpn" tag, which startVpn posts after choosing the first listed
     * server; it does nothing while no server is chosen.
     */
    @Subscriber(tag = "init vpn")
    @SuppressLint("SetTextI18n")
    public void refreshVpnInfo(String event) {
        if (AppStateCache.instance().getCurrentVpn() != null) {
            // Draws the server icon with corner argument 4, its display name and its IP from the
            // cached server.
            VpnUtils.loadRoundedImage(this, VpnUtils.
                            getIconResId(AppStateCache.instance().getCurrentVpn()),
                    country, 4);
            name.setText(VpnUtils.
                    getDisplayName(AppStateCache.instance().getCurrentVpn()));
            ip.setText("IP: " + AppStateCache.instance().getCurrentVpn().getSiteIp());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_PERMISSION_REQUEST) {
            // The VPN permission was granted, so the start is retried.
            if (resultCode == RESULT_OK) {
                setCardsClickable(true);
                startVpn(true);
            } else {
                setCardsClickable(true);
                changeVpnState(DISCONNECT, "USER_VPN_PERMISSION_CANCELLED");
            }
        } else if (requestCode == FAILED_REQUEST && resultCode == RESULT_OK) {
            if (AppStateCache.instance().getCurrentVpn() != null) {
                AppStateCache.instance().getCurrentVpn().resetConfig();
            }
            startVpn(true);
        }
    }

    /**
     * The card taps act on the label text: not connected starts, connecting cancels when allowed,
     * connected starts disconnecting, and any other label such as disconnecting is ignored.
     */
    @OnClick({R.id.local, R.id.menu, R.id.node_layout, R.id.ly_con, R.id.ly_dog})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.local:
                // Navigation to another screen happens only when VpnUtils.checkNotBusy allows it;
                // otherwise the tap does nothing.
                if (VpnUtils.checkNotBusy()) {
                    startActivity(new Intent(this, LocalActivity.class));
                    return;
                }
                return;
            case R.id.ly_con:
            case R.id.ly_dog:
                if (state.getText().equals("Woof...Not Connected!")) {
                    setCardsClickable(false);
                    startVpn(true);
                    return;
                } else if (state.getText().equals("Wooooof...Connecting...")) {
                    if (canCancelConnect) {
                        // Clearing shouldReconnect first keeps the DISCONNECT branch from
                        // restarting the tunnel the user just cancelled.
                        shouldReconnect = false;
                        changeVpnState(DISCONNECT, "user cancel");
                        return;
                    }
                    return;
                } else if (state.getText().toString().startsWith("Woof! Connected ")) {
                    changeVpnState(DISCONNECTING, null);
                    return;
                } else {
                    return;
                }
            case R.id.menu:
                if (VpnUtils.checkNotBusy()) {
                    startActivity(new Intent(this, MenuActivity.class));
                    return;
                }
                return;
            case R.id.node_layout:
                // 给 Node Vpn 的监听
                if (VpnUtils.checkNotBusy()) {
                    startActivity(new Intent(this, ServersActivity.class));
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Registers for VpnStatus events and binds OpenVPNService with its START_SERVICE action; the
     * service proxy arrives later through vpnServiceConnection.
     */
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        startedFromCall = getIntent().getBooleanExtra("call", false);
        handleDisconnect = true;
        VpnStatus.addStateListener(this);
        if (!serviceBound) {
            serviceBound = true;
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(intent, vpnServiceConnection, Context.BIND_AUTO_CREATE);
        }
        refreshVpnInfo(null);
        // Creating the disconnected animation here is what makes the later hideDisconnectedApng
        // calls valid.
        showDisconnectedApng();
        canCancelConnect = true;
        setCardsClickable(true);
        if (AppStateCache.instance().isDisconnected()) {
            ConnectionNotifier.getInstance().update(this, true);
        }
    }

    /**
     * Cancels ads and all pending messages first, then nulls uiHandler so late callbacks cannot
     * post into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        InterstitialAdManager.getInstance().cancel();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        VpnStatus.removeStateListener(this);
        // A tunnel still active is marked disconnected and stopped before the service is unbound.
        if (AppStateCache.instance().isVpnActive()) {
            AppStateCache.instance().setVpnState(DISCONNECT);
            stopVpn();
        }
        if (serviceBound) {
            if (vpnServiceConnection != null) {
                unbindService(vpnServiceConnection);
            }
            serviceBound = false;
        }
        if (statsAd != null) {
            statsAd.release();
            statsAd = null;
        }
        super.onDestroy();
    }

    /**
     * Skips the banner once when started from a call, then loads it when none is shown or
     * VpnUtils.isReinvigorateDue says the shown one is old.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (startedFromCall) {
            startedFromCall = false;
            return;
        }
        if (statsShownTime == -1 || VpnUtils.isReinvigorateDue(statsShownTime)) {
            showStatsAd();
        }
    }

    /**
     * Starts or restarts a connect; reconnect sets whether one automatic retry is allowed after a
     * failure.
     */
    public void startVpn(boolean reconnect) {
        shouldReconnect = reconnect;
        // SIM countries "cn" and "ir" never start a tunnel; they get an ExitDialog whose callback
        // finishes the activity.
        if (!VpnUtils.getSimCountry().equals("cn")
                && !VpnUtils.getSimCountry().equals("ir")) {
            // A non-null intent means the VPN permission is still needed; onActivityResult with
            // VPN_PERMISSION_REQUEST resumes the start.
            Intent prepare = VpnService.prepare(this);
            if (prepare != null) {
                startActivityForResult(prepare, VPN_PERMISSION_REQUEST);
                return;
            }
            setCardsClickable(true);
            changeVpnState(CONNECTING, null);
            // Three paths: no server chosen loads the list and recurses, a server without config
            // fetches it, and a ready server connects at once.
            if (AppStateCache.instance().getCurrentVpn() == null) {
                NetworkApi.getInstance().
                        loadListView(new ResultCallback<List<VpnInfo>>() {
                            // An UnknownHostException maps to "network close", which shows
                            // FailedActivity without logging; any other error maps to "network
                            // error", which logs code 3.
                            @Override
                            public void onError(Throwable throwable) {
                                if (throwable instanceof UnknownHostException) {
                                    changeVpnState(DISCONNECT, "network close");
                                } else {
                                    changeVpnState(DISCONNECT, "network error");
                                }
                            }

                            @Override
                            public void onSuccess(List<VpnInfo> list) {
                                if (list == null || list.size() == 0) {
                                    changeVpnState(DISCONNECT, "network error");
                                    return;
                                }
                                AppStateCache.instance().setVpnList(list);
                                // The first listed server becomes current, then the recursive
                                // startVpn takes the config path; its CONNECTING call returns
                                // early because the connecting label is already shown.
                                AppStateCache.instance().setCurrentVpn(list.get(0));
                                EventBus.getDefault().post("", "init vpn");
                                VpnUtils.measurePings(list, null);
                                startVpn(reconnect);
                            }
                        });
            } else if (AppStateCache.instance().getCurrentVpn().getConfig() == null) {
                NetworkApi.getInstance().
                        loadConnectInfo(AppStateCache.instance().getCurrentVpn().getProveNo(), new ResultCallback<ConnectInfo>() {
                            @Override
                            public void onError(Throwable throwable) {
                                if (throwable instanceof UnknownHostException) {
                                    changeVpnState(DISCONNECT, "network close");
                                } else {
                                    changeVpnState(DISCONNECT, "network error");
                                }
                            }

                            @Override
                            public void onSuccess(ConnectInfo connectInfo) {
                                // A null result is treated as a network error and ends in
                                // DISCONNECT.
                                if (connectInfo != null) {
                                    AppStateCache.instance().getCurrentVpn().setConfig(connectInfo.getNewsInfo());
                                    AppStateCache.instance().getCurrentVpn().setNetUsageRate(connectInfo.getUseTo());
                                    AppStateCache.instance().getCurrentVpn().setServerId(connectInfo.getServerNum());
                                    VpnUtils.connectVpn(VpnActivity.this);
                                    return;
                                }
                                changeVpnState(DISCONNECT, "network error");
                            }
                        });
            } else {
                VpnUtils.connectVpn(VpnActivity.this);
            }
        } else {
            ExitDialog exitDialog = new ExitDialog(this);
            exitDialog.setCallback(new OnFinishCallback() {
                @Override
                public void onFinish() {
                    finish();
                }
            });
            exitDialog.show();
        }
    }

    /**
     * Replaces any pending message with the same code, so re-arming a timer restarts its delay
     * instead of queuing a second one.
     */
    public void sendDelayedMessage(int what, long delay) {
        if (uiHandler != null) {
            uiHandler.removeMessages(what);
            uiHandler.sendEmptyMessageDelayed(what, delay);
        }
    }

    public void removeMessage(int what) {
        if (uiHandler != null) {
            uiHandler.removeMessages(what);
        }
    }

    /**
     * Sends at once but still drops an older queued copy of the same code.
     */
    public void sendMessageNow(int what) {
        if (uiHandler != null) {
            uiHandler.removeMessages(what);
            uiHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Same replace-then-send rule as the other helpers, for a message that carries data such as
     * START_VPN_PROFILE with its text in obj.
     */
    public void postMessage(Message msg) {
        if (uiHandler != null) {
            uiHandler.removeMessages(msg.what);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Marks the profile disconnected with ProfileManager, then asks the bound service to stop; a
     * RemoteException is only logged, so callers continue as if stopped.
     */
    public void stopVpn() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (vpnService != null) {
            try {
                vpnService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_vpn;
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    /**
     * Runs the timed and forwarded messages; the activity is held weakly, and nothing runs once it
     * is gone or finishing.
     */
    public class MessageHandler extends Handler {
        public WeakReference<Activity> activityRef;

        public MessageHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            final VpnActivity activity = (VpnActivity) activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case DISCONNECT:
                        // Fires 60 s after CONNECTING unless a disconnect, START_VPN_PROFILE or
                        // onDestroy removed it first.
                        changeVpnState(DISCONNECT, "connect time out");
                        return;
                    case DISCONNECTING:
                        // Reschedules itself before redrawing, so the label updates once a second
                        // until `DISCONNECTING` is removed.
                        sendEmptyMessageDelayed(DISCONNECTING, 1000);
                        state.setText("Woof! Connected "
                                + VpnUtils.formatElapsed("HH:mm:ss"));
                        return;
                    // Armed 2 s after DISCONNECTING; it shows the disconnect interstitial with
                    // argument 2 and finishes the disconnect when it closes.
                    case CONNECT:
                        InterstitialAdManager.getInstance().loadAndShow(VpnActivity.this,
                                2, new AdListener() {
                                    @Override
                                    public void onAdFailed() {
                                        // If the disconnect ad fails, `VPN_PERMISSION_REQUEST`
                                        // disconnects after 2 s; closing the ad removes that
                                        // fallback.
                                        sendDelayedMessage(VPN_PERMISSION_REQUEST, 2000);
                                    }

                                    @Override
                                    public void onAdClosed(boolean show_disconnect) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        removeMessages(VPN_PERMISSION_REQUEST);
                                        disconnectWithAdFor(VpnActivity.this, show_disconnect);
                                    }

                                    @Override
                                    public boolean isAdEnabled() {
                                        return true;
                                    }
                                });
                        return;
                    // Fallback 10 s after a connect ad failed: cancels any ad and runs the connect
                    // ad path, which applies CONNECT when that ad closes.
                    case CONNECTING:
                        InterstitialAdManager.getInstance().cancel();
                        connectWithAdFor(VpnActivity.this, false);
                        return;
                    case VPN_PERMISSION_REQUEST:
                        InterstitialAdManager.getInstance().cancel();
                        disconnectWithAdFor(VpnActivity.this, false);
                        return;
                    // Sent 40 s into a connect; from then on a tap may cancel it.
                    case FAILED_REQUEST:
                        setCanCancelConnect(VpnActivity.this, true);
                        return;
                    // Turns a queued message carrying its error text in obj into a DISCONNECT with
                    // that text.
                    case START_VPN_PROFILE:
                        changeVpnState(DISCONNECT, (String) msg.obj);
                        return;
                    case LAUNCH_PROFILE:
                        // Starts the cached OpenVPN profile only when one is built and the app is
                        // started.
                        if (AppStateCache.instance().getCurrentVpn().getVpnProfile() != null && AppStateCache.instance().isStarted()) {
                            VPNLaunchHelper.startOpenVpn(AppStateCache.instance().getCurrentVpn().getVpnProfile(),
                                    activity);
                        }
                        return;
                    case ON_CONNECTED:
                        // A started app goes through START_VPN_PROFILE, which shows the connect ad
                        // first; otherwise CONNECT is applied at once.
                        if (AppStateCache.instance().isStarted()) {
                            changeVpnState(START_VPN_PROFILE, null);
                            return;
                        } else {
                            changeVpnState(CONNECT, null);
                            return;
                        }
                    case ON_DISCONNECTED:
                        if (getIgnoreDisconnect(VpnActivity.this)) {
                            setIgnoreDisconnect(VpnActivity.this, false);
                            return;
                        } else {
                            // Uses the last cleaned log line from VpnStatus as the error text,
                            // which then picks the log code in the DISCONNECT branch.
                            changeVpnState(DISCONNECT, VpnStatus.getLastCleanLogMessage(activity));
                            return;
                        }
                    // Fires 20 s after CONNECTING; its empty message is logged with code 3 when
                    // the app is started.
                    case CONNECT_TIMEOUT:
                        changeVpnState(DISCONNECT, "");
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
