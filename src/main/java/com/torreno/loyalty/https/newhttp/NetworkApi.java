/*
 * Wraps the app's backend HTTP calls. Each public method builds a parameter map and runs a
 * matching private fetch method inside an RxJava Observable on the io scheduler, then hands the
 * outcome to a LoadCallback on the Android main thread. Each fetch method runs an OkHttp call
 * synchronously and counts a result as a success only when both the HTTP code and the status field
 * in the parsed JSON equal 200. Otherwise it signals an error carrying the server's note or the
 * raw body. Reporting methods go through submitNote (a JSON POST) or submitIpValue (a GET with a
 * query string), and failed reports can be saved to PendingRequestQueue as JSON. One lazily built
 * OkHttpClient serves every request, and getInstance hands out one shared NetworkApi.
 */
package com.torreno.loyalty.https.newhttp;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.Toast;

import com.torreno.loyalty.base.WoofApplication;
import com.torreno.loyalty.https.bean.Advertising;
import com.torreno.loyalty.https.bean.AdvertisingResult;
import com.torreno.loyalty.https.bean.AppToken;
import com.torreno.loyalty.https.bean.Config;
import com.torreno.loyalty.https.bean.ConfigResult;
import com.torreno.loyalty.https.bean.ConnectInfo;
import com.torreno.loyalty.https.bean.ConnectInfoResult;
import com.torreno.loyalty.https.bean.GainToken;
import com.torreno.loyalty.https.bean.GainTokenResult;
import com.torreno.loyalty.https.bean.IpInfo;
import com.torreno.loyalty.https.bean.IpInfoResult;
import com.torreno.loyalty.https.bean.IpValueResult;
import com.torreno.loyalty.https.bean.ListViewResult;
import com.torreno.loyalty.https.bean.NoteResult;
import com.torreno.loyalty.https.bean.VpnInfo;
import com.torreno.loyalty.tools.common.VpnUtils;
import com.torreno.loyalty.tools.memory.AdvertisingIdProvider;
import com.torreno.loyalty.tools.memory.AppStateCache;
import com.torreno.loyalty.tools.memory.EventTracker;
import com.torreno.loyalty.tools.memory.PendingRequestQueue;
import com.torreno.loyalty.tools.memory.TimeSync;

import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.LoadCallback;
import callback.ResultCallback;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkApi {
    /**
     * Shared by every request through getClient. It stays null until the first request, and a
     * client assigned here beforehand is used as is instead of the default one.
     */
    public OkHttpClient client;

    /**
     * Builds the client on first use with RequestInterceptor added, so every fetch method's call
     * passes through that interceptor. Later calls return the same client.
     */
    private OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new RequestInterceptor())
                    .build();
        }
        return client;
    }

    /**
     * Holder idiom: the JVM initializes this class, and so creates instance, only on first access
     * through getInstance, and class initialization runs once.
     */
    public static class SingletonHolder {
        private static final NetworkApi instance = new NetworkApi();
        private SingletonHolder() {
        }
        public static NetworkApi getInstance() {
            return instance;
        }
    }

    /**
     * Callers reach the shared instance through here; it returns the holder's instance every time.
     */
    public static NetworkApi getInstance() {
        return SingletonHolder.getInstance();
    }

    // 连接信息超过30分钟时重新获取
    @SuppressLint("CheckResult")
    public void refreshVpnInfo(List<VpnInfo> vpnInfos) {
        // Only the first entry is checked and refreshed, and only when it is stale. getSecond is
        // compared against currentTimeMillis, so it is read as a millisecond timestamp, and the
        // limit is 1000 * 60 * 30 = 1,800,000 ms. Example: with getSecond at T, a call at T +
        // 1,799,999 does nothing, while one at T + 1,800,000 fetches. A null or empty list is
        // skipped.
        if (null != vpnInfos && !vpnInfos.isEmpty() && System.currentTimeMillis() - vpnInfos.get(0).getSecond() >= 1000 * 60 * 30) {
            // The fetch is asynchronous, so this method returns before the entry is updated; the
            // update happens later on the main thread.
            loadConnectInfo(vpnInfos.get(0).getProveNo(), new ResultCallback<ConnectInfo>() {
                @Override
                public void onSuccess(ConnectInfo data) {
                    // Updates the first VpnInfo in place. The profile is parsed from the config
                    // that was just set, so setConfig has to run before parseVpnConfig.
                    vpnInfos.get(0).setConfig(data.getNewsInfo());
                    vpnInfos.get(0).setNetUsageRate(data.getUseTo());
                    vpnInfos.get(0).setServerId(data.getServerNum());
                    vpnInfos.get(0).setVpnProfile(VpnUtils.parseVpnConfig(vpnInfos.get(0).getConfig()));
                }
            });
        }
    }

    // 广告值上报
    @SuppressLint("CheckResult")
    public void submitAdsInfo(String host, String commonwealth, String adsKey, String adsPattern, String currentMoney, String precisionType, String publicityValues) {
        // Maps the arguments onto the server's field names (host goes under locationIp), then adds
        // the device id and fixed app fields.
        Map<String, Object> map = new HashMap<>();
        map.put("locationIp", host);
        map.put("adsKey", adsKey);
        map.put("adsPattern", adsPattern);
        map.put("currentMoney", currentMoney);
        map.put("precisionType", precisionType);
        map.put("publicityValues", publicityValues);
        map.put("commonwealth", commonwealth);
        map.put("hardWareId", VpnUtils.getDeviceId());
        map.put("applianceId", "YOUR_APP_ID");
        map.put("knowType", "soft");
        map.put("teamType", "acme");
        // With a null callback, submitIpValue's error path always queues these params for
        // resending. On success, only EventTracker hears of it.
        submitIpValue(map, null);
    }

    // ip值上报
    @SuppressLint("CheckResult")
    public void submitIpValue(Map<String, Object> params, final LoadCallback<IpValueResult> callback) {
        // fetchIpValue runs on an io thread. Anything it throws, such as an IOException from
        // OkHttp, reaches the error consumer below instead of crashing the caller.
        Observable.<IpValueResult>create(e -> {
            fetchIpValue(params, e);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .subscribe(new Consumer<IpValueResult>() {
                    @Override
                    public void accept(IpValueResult ipValueResult) throws Exception {
                        if (null != callback) {
                            callback.onSuccess(ipValueResult);
                        }
                        // EventTracker gets publicityValues and currentMoney as text. A missing
                        // key becomes the text null through string concatenation, so no exception
                        // is thrown here.
                        EventTracker.record(params.get("publicityValues") + "", params.get("currentMoney") + "");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The callback hears onFailure first. The params are then queued as JSON,
                        // with 0 as the second argument, when there is no callback or when its
                        // shouldCache allows it.
                        throwable.printStackTrace();
                        if (null != callback) {
                            callback.onFailure();
                        }
                        // 失败的请求缓存起来稍后重发
                        if (null == callback || callback.shouldCache()) {
                            PendingRequestQueue.getInstance().save(VpnUtils.toJson(params), 0);
                        }
                    }
                });
    }

    // 获取列表
    @SuppressLint("CheckResult")
    public void loadListView(final LoadCallback<List<VpnInfo>> callback) {
        // Unlike submitIpValue, this method uses callback without a null check, so callers must
        // pass one. doFinally calls onFinish after onSuccess or onError, and also when the
        // subscription is disposed.
        Observable.create(this::fetchListView)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .doFinally(() -> finishListView(callback))
                .subscribe(new Consumer<ListViewResult>() {
                    @Override
                    public void accept(ListViewResult listViewResult) throws Exception {
                        // Only the list from getNews reaches the caller, not the wrapper with its
                        // status.
                        callback.onSuccess(listViewResult.getNews());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        callback.onError(throwable);
                    }
                });
    }

    // Note上报
    @SuppressLint("CheckResult")
    public void submitNote(Map<String, Object> params, boolean isLog, final LoadCallback<NoteResult> callback) {
        // fetchNote may add to params on the io thread. The same map is serialized on failure, so
        // the queued JSON includes anything added there.
        Observable.<NoteResult>create(e -> {
            fetchNote(isLog, params, e);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .subscribe(new Consumer<NoteResult>() {
                    @Override
                    public void accept(NoteResult noteResult) throws Exception {
                        if (null != callback) {
                            callback.onSuccess(noteResult);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        if (null != callback) {
                            callback.onFailure();
                        }
                        // 用户信息以外的失败请求缓存起来稍后重发
                        if (null == callback || callback.shouldCache()) {
                            // String.valueOf turns a missing giblets into the text null rather
                            // than throwing, so such a request is still queued.
                            if (!String.valueOf(params.get("giblets")).equals("save_user")) {
                                PendingRequestQueue.getInstance().save(VpnUtils.toJson(params), 0);
                            }
                        }
                    }
                });
    }

    // 用户信息上报
    @SuppressLint("CheckResult")
    public void saveUser(final LoadCallback<NoteResult> callback) {
        // Passes isLog true, which makes fetchNote add the advertising id under googleAdId.
        // Because giblets is save_user, a failed send is not queued.
        Map<String, Object> params = new HashMap<>();
        params.put("giblets", "save_user");
        params.put("softwareKey", "YOUR_APP_ID");
        params.put("equipId", VpnUtils.getDeviceId());
        params.put("iphoneId", "");
        params.put("azPhoneUid", VpnUtils.getAndroidId());
        params.put("iosFa", "");
        params.put("district", VpnUtils.getSimCountry());
        params.put("lingo", VpnUtils.getLanguage());
        params.put("systematicVer", "Android-" + Build.VERSION.RELEASE);
        params.put("modMarking", Build.MODEL);
        params.put("editionCall", "v" + VpnUtils.getAppVersionName());
        params.put("createDate", System.currentTimeMillis() + "");
        // Each report type sends its own elementMold and learningForm pair: 24/15 here, 255/101 in
        // reportEventWithReason, 2/1 in reportAdsClick and 20/10 in reportConnectLog.
        params.put("elementMold", "24");
        params.put("learningForm", "15");
        submitNote(params, true, callback);
    }

    // 广告展示点击等值上报
    public void reportEvent(String giblets, int adsId) {
        // The null reason reaches the server as an empty loseReason.
        reportEventWithReason(giblets, adsId, null);
    }

    public void reportEventWithReason(String giblets, int adsId, String errReason) {
        Map<String, Object> params = new HashMap<>();
        params.put("giblets", giblets);
        params.put("softwareKey", "YOUR_APP_ID");
        params.put("equipId", VpnUtils.getDeviceId());
        params.put("azPhoneUid", VpnUtils.getAndroidId());
        params.put("iphoneId", "");
        params.put("district", VpnUtils.getSimCountry());
        // When no ad is cached for adsId, adsKey, adsTitle and provider are sent as empty strings,
        // while adslie still carries adsId.
        Advertising advertising = AppStateCache.getInstance().getAdvertising(adsId);
        params.put("adsKey", null != advertising ? advertising.getPosterId() : "");
        params.put("adslie", String.valueOf(adsId));
        params.put("adsTitle", null != advertising ? advertising.getAdsTitle() : "");
        params.put("provider", null != advertising ? advertising.getPlatform() : "");
        params.put("editionCall", "v" + VpnUtils.getAppVersionName());
        params.put("createDate", System.currentTimeMillis() + "");
        params.put("loseReason", errReason == null ? "" : errReason);
        params.put("elementMold", "255");
        params.put("learningForm", "101");
        // Sent without a callback and with isLog false. A failure is therefore queued unless the
        // caller passed save_user as giblets.
        submitNote(params, false, null);
    }

    // 请求广告列表
    @SuppressLint("CheckResult")
    public void loadAdvertising(final LoadCallback<AdvertisingResult> callback, boolean isShowError) {
        // callback is used without a null check, and doFinally calls its onFinish whatever the
        // outcome.
        Observable.<AdvertisingResult>create(e -> fetchAdvertising(e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .doFinally(() -> finishAdvertising(callback))
                .subscribe(new Consumer<AdvertisingResult>() {
                    @Override
                    public void accept(AdvertisingResult advertisingResult) throws Exception {
                        callback.onSuccess(advertisingResult);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        callback.onFailure();
                        // The toast follows onFailure and appears only when the caller asks for
                        // it. Because of observeOn, this runs on the main thread that Toast needs.
                        if (isShowError) {
                            showError(NetworkApi.this, throwable);
                        }
                    }
                });
    }

    // 应用配置
    @SuppressLint("CheckResult")
    public void loadConfig(final LoadCallback<Config> callback, boolean isShowError) {
        // Only getDetail of the result is delivered. onFinish always follows through doFinally,
        // and errors behave as in loadAdvertising.
        Observable.<ConfigResult>create(e -> fetchConfig(e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .doFinally(() -> finishConfig(callback))
                .subscribe(new Consumer<ConfigResult>() {
                    @Override
                    public void accept(ConfigResult configResult) throws Exception {
                        callback.onSuccess(configResult.getDetail());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        e.printStackTrace();
                        callback.onFailure();
                        if (isShowError) {
                            showError(NetworkApi.this, e);
                        }
                    }
                });
    }

    // 广告点击
    public void reportAdsClick(int adsId) {
        Map<String, Object> params = new HashMap<>();
        // Both fields stay empty strings when no current VPN is set. packingNum is the proof
        // number turned into text.
        String serverNum = "", packingNum = "";
        // getCurrentVpn is called again for each field, so its value can change between reads.
        if (null != AppStateCache.getInstance().getCurrentVpn()) {
            serverNum = AppStateCache.getInstance().getCurrentVpn().getServerId();
            packingNum = AppStateCache.getInstance().getCurrentVpn().getProveNo() + "";
        }
        params.put("serverNum", serverNum);
        params.put("packingNum", packingNum);
        params.put("equipId", VpnUtils.getDeviceId());
        params.put("azPhoneUid", VpnUtils.getAndroidId());
        params.put("giblets", "save_ads_click");
        params.put("softwareKey", "YOUR_APP_ID");
        params.put("iphoneId", "");
        params.put("createDate", System.currentTimeMillis() + "");
        params.put("editionCall", "v" + VpnUtils.getAppVersionName());
        // Unlike reportEventWithReason, provider here is the fixed text 0 instead of the ad's
        // platform.
        params.put("provider", String.valueOf(0));
        Advertising advertising = AppStateCache.getInstance().getAdvertising(adsId);
        params.put("adsKey", null != advertising ? advertising.getPosterId() : "");
        params.put("adslie", String.valueOf(adsId));
        params.put("adsTitle", null != advertising ? advertising.getAdsTitle() : "");
        params.put("elementMold", "2");
        params.put("learningForm", "1");
        // Sent without a callback, so a failed click report is always queued, since giblets is
        // save_ads_click.
        submitNote(params, false, null);
    }

    // 链接日志上报
    public void reportConnectLog(int conSta, String errorReason) {
        // Logs the raw status and reason before building the report. conSta is sent as its decimal
        // text in conMent, and a null reason becomes an empty loseReason.
        VpnUtils.logDebug("连接日志 -> " + conSta + " -> " + errorReason);
        Map<String, Object> params = new HashMap<>();
        String serverNum = "", packingNum = "";
        if (null != AppStateCache.getInstance().getCurrentVpn()) {
            serverNum = AppStateCache.getInstance().getCurrentVpn().getServerId();
            packingNum = AppStateCache.getInstance().getCurrentVpn().getProveNo() + "";
        }
        params.put("serverNum", serverNum);
        params.put("packingNum", packingNum);
        params.put("softwareKey", "YOUR_APP_ID");
        params.put("equipId", VpnUtils.getDeviceId());
        params.put("iphoneId", "");
        params.put("editionCall", "v" + VpnUtils.getAppVersionName());
        params.put("giblets", "save_connect");
        params.put("district", VpnUtils.getSimCountry());
        params.put("createDate", System.currentTimeMillis() + "");
        params.put("conMent", String.valueOf(conSta));
        params.put("azPhoneUid", VpnUtils.getAndroidId());
        params.put("loseReason", errorReason == null ? "" : errorReason);
        params.put("elementMold", "20");
        params.put("learningForm", "10");
        submitNote(params, false, null);
    }

    // 获取Token
    @SuppressLint("CheckResult")
    public void loadGainToken(final LoadCallback<GainToken> callback) {
        // Delivers getDataInfo from the result. Failures only call onFailure and never show a
        // toast.
        Observable.<GainTokenResult>create(e -> fetchGainToken(e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .doFinally(() -> finishGainToken(callback))
                .subscribe(new Consumer<GainTokenResult>() {
                    @Override
                    public void accept(GainTokenResult gainTokenResult) throws Exception {
                        callback.onSuccess(gainTokenResult.getDataInfo());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        e.printStackTrace();
                        callback.onFailure();
                    }
                });
    }

    @SuppressLint("CheckResult")
    public void loadIpInfo(String ip, final LoadCallback<IpInfo> callback) {
        // Looks up the given ip and delivers getInformation. onFinish runs after either outcome.
        Observable.<IpInfoResult>create(e -> fetchIpInfo(ip, e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .doFinally(() -> finishIpInfo(callback))
                .subscribe(new Consumer<IpInfoResult>() {
                    @Override
                    public void accept(IpInfoResult ipInfoResult) throws Exception {
                        callback.onSuccess(ipInfoResult.getInformation());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        e.printStackTrace();
                        callback.onFailure();
                    }
                });
    }

    // 获取连接信息
    @SuppressLint("CheckResult")
    public void loadConnectInfo(long packingNum, final LoadCallback<ConnectInfo> callback) {
        // packingNum reaches the server through buildConnectParams.
        Observable.<ConnectInfoResult>create(e -> {
            fetchConnectInfo(packingNum, e);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .doFinally(() -> finishConnectInfo(callback))
                .subscribe(new Consumer<ConnectInfoResult>() {
                    @Override
                    public void accept(ConnectInfoResult connectInfoResult) throws Exception {
                        // Delivers getRecord from the result. refreshVpnInfo reads getNewsInfo,
                        // getUseTo and getServerNum from this record.
                        callback.onSuccess(connectInfoResult.getRecord());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // Errors go to onError with the Throwable, not onFailure, so the caller
                        // gets the server's note or the raw body as the message.
                        callback.onError(e);
                    }
                });
    }

    //region 所有数据值请求资源

    private Map<String, Object> buildConnectParams(long proveNo) {
        // packingNum is stored as a long and setupTime as TimeSync's time in text. buildUrl turns
        // both into text when it appends them.
        Map<String, Object> params = new HashMap<>();
        params.put("mobileId", "YOUR_APP_ID");
        params.put("packingNum", proveNo);
        params.put("prepareId", VpnUtils.getDeviceId());
        params.put("state", VpnUtils.getSimCountry());
        params.put("dealType", 0);
        params.put("setupTime", String.valueOf(TimeSync.getInstance().getTime()));
        params.put("dispenseName", "assync");
        params.put("analyzingType", 600);
        return params;
    }

    // 广告值
    private void fetchAdvertising(ObservableEmitter<AdvertisingResult> e) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("utilityNum", "YOUR_APP_ID");
        params.put("apparatusId", VpnUtils.getDeviceId());
        params.put("platformType", "0");
        params.put("acknowledge", "sampleuser");
        Request request = new Request.Builder()
                .url(buildUrl("/center/terrace/utility/versions1/advertising", params))
                .build();
        // execute blocks the current thread, which is an io thread because of subscribeOn. The
        // body is read exactly once: it is either parsed on HTTP 200 or used as the error message.
        Response response = getClient().newCall(request).execute();
        if (response.code() == 200) {
            AdvertisingResult adsResponse = VpnUtils.fromJson(response.body().string(), new TypeToken<AdvertisingResult>() {
            });
            // HTTP 200 is not enough on its own. The JSON carries its own status (getTurnBack
            // here), and only 200 there emits the result; anything else fails with the server's
            // note.
            if (adsResponse.getTurnBack() != 200) {
                e.onError(new Throwable(adsResponse.getAnnotate()));
            } else {
                e.onNext(adsResponse);
            }
        } else {
            e.onError(new Throwable(response.body().string()));
        }
        // After onError, the emitter ignores this onComplete. After onNext, it ends the stream, so
        // each call emits at most one value.
        e.onComplete();
    }

    /**
     * Static helper used by doFinally. An exception thrown by onFinish goes to RxJava's global
     * error handler, because doFinally has no downstream to send it to.
     */
    private static void finishAdvertising(LoadCallback<AdvertisingResult> callback) throws Exception {
        callback.onFinish();
    }

    /**
     * Same two-level check as fetchAdvertising, with getCondition as the status field and
     * getExplanatoryNote as the message.
     */
    private void fetchConfig(ObservableEmitter<ConfigResult> e) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("applianceId", "YOUR_APP_ID");
        params.put("machineKey", VpnUtils.getDeviceId());
        params.put("landscape", VpnUtils.getSimCountry());
        params.put("makeBetter", "best");
        Request request = new Request.Builder()
                .url(buildUrl("/system/terrace/mobilephone/edition1/appConfiguration", params))
                .build();
        Response response = getClient().newCall(request).execute();
        if (response.code() == 200) {
            ConfigResult configResponse = VpnUtils.fromJson(response.body().string(), new TypeToken<ConfigResult>() {
            });
            if (configResponse.getCondition() != 200) {
                e.onError(new Throwable(configResponse.getExplanatoryNote()));
            } else {
                e.onNext(configResponse);
            }
        } else {
            e.onError(new Throwable(response.body().string()));
        }
        e.onComplete();
    }

    private static void finishConfig(LoadCallback<Config> callback) throws Exception {
        callback.onFinish();
    }

    /**
     * POSTs the text from a new AppToken as text/plain to a fixed full URL, without buildUrl or
     * query parameters. The status field is getMent and the message is getFootNote.
     */
    private void fetchGainToken(ObservableEmitter<GainTokenResult> e) throws Exception {
        Request request = new Request.Builder()
                .url("https://api.backend.example/center/terrace/app/release1.0/gaintoken")
                .post(RequestBody.create(MediaType.parse("text/plain"), new AppToken().mediaText()))
                .build();
        Response response = getClient().newCall(request).execute();
        if (response.code() == 200) {
            GainTokenResult gainResponse = VpnUtils.fromJson(response.body().string(), new TypeToken<GainTokenResult>() {
            });
            if (gainResponse.getMent() != 200) {
                e.onError(new Throwable(gainResponse.getFootNote()));
            } else {
                e.onNext(gainResponse);
            }
        } else {
            e.onError(new Throwable(response.body().string()));
        }
        e.onComplete();
    }

    private static void finishGainToken(LoadCallback<GainToken> callback) throws Exception {
        callback.onFinish();
    }

    /**
     * ip is passed as given into addressIp. The status field is getTurnBack and the message is
     * getFootnote.
     */
    private void fetchIpInfo(String ip, ObservableEmitter<IpInfoResult> e) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("addressIp", ip);
        params.put("utilityNum", "YOUR_APP_ID");
        params.put("polishUp", "fast");
        Request request = new Request.Builder()
                .url(buildUrl("/middleoffice/opensite/software/release1.0/ipParam/getinformation", params))
                .build();
        Response response = getClient().newCall(request).execute();
        if (response.code() == 200) {
            IpInfoResult ipInfoResponse = VpnUtils.fromJson(response.body().string(), new TypeToken<IpInfoResult>() {
            });
            if (ipInfoResponse.getTurnBack() != 200) {
                e.onError(new Throwable(ipInfoResponse.getFootnote()));
            } else {
                e.onNext(ipInfoResponse);
            }
        } else {
            e.onError(new Throwable(response.body().string()));
        }
        e.onComplete();
    }

    private static void finishIpInfo(LoadCallback<IpInfo> callback) throws Exception {
        callback.onFinish();
    }

    /**
     * The status field is getState and the message is getAnnotate.
     */
    private void fetchConnectInfo(long packingNum, ObservableEmitter<ConnectInfoResult> e) throws Exception {
        Map<String, Object> params = buildConnectParams(packingNum);
        Request request = new Request.Builder()
                .url(buildUrl("/center/opensite/utility/version1.0/webServer/getInformation", params))
                .build();
        Response response = getClient().newCall(request).execute();
        if (response.code() == 200) {
            ConnectInfoResult connectInfoResponse = VpnUtils.fromJson(response.body().string(), new TypeToken<ConnectInfoResult>() {
            });
            if (connectInfoResponse.getState() != 200) {
                e.onError(new Throwable(connectInfoResponse.getAnnotate()));
            } else {
                e.onNext(connectInfoResponse);
            }
        } else {
            e.onError(new Throwable(response.body().string()));
        }
        e.onComplete();
    }

    private static void finishConnectInfo(LoadCallback<ConnectInfo> callback) throws Exception {
        callback.onFinish();
    }

    /**
     * params is the caller's map, passed unchanged into the query string. The status field is
     * getBackState and the message is getExegesis.
     */
    private void fetchIpValue(Map params, ObservableEmitter<IpValueResult> e) throws Exception {
        Request request = new Request.Builder()
                .url(buildUrl("/internet/paas/utility/v1.0/ipAddress/values", params))
                .build();
        Response response = getClient().newCall(request).execute();
        if (response.code() == 200) {
            IpValueResult valueResponse = VpnUtils.fromJson(response.body().string(), new TypeToken<IpValueResult>() {
            });
            if (valueResponse.getBackState() != 200) {
                e.onError(new Throwable(valueResponse.getExegesis()));
            } else {
                e.onNext(valueResponse);
            }
        } else {
            e.onError(new Throwable(response.body().string()));
        }
        e.onComplete();
    }

    /**
     * The status field is getReturnStatus and the message is getMessage.
     */
    private void fetchListView(ObservableEmitter<ListViewResult> e) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("applicationKey", "YOUR_APP_ID");
        params.put("equipmentNum", VpnUtils.getDeviceId());
        params.put("showType", "en");
        params.put("theory", "aully");
        Request request = new Request.Builder()
                .url(buildUrl("/middle/platform/appliance/edition1.0/packing/listview", params))
                .build();
        Response response = getClient().newCall(request).execute();
        if (response.code() == 200) {
            ListViewResult listViewResponse = VpnUtils.fromJson(response.body().string(), new TypeToken<ListViewResult>() {
            });
            if (listViewResponse.getReturnStatus() != 200) {
                e.onError(new Throwable(listViewResponse.getMessage()));
            } else {
                e.onNext(listViewResponse);
            }
        } else {
            e.onError(new Throwable(response.body().string()));
        }
        e.onComplete();
    }

    private static void finishListView(LoadCallback<List<VpnInfo>> callback) throws Exception {
        callback.onFinish();
    }

    /**
     * When isLog is set, googleAdId is added to the caller's map before serialization, so both the
     * posted JSON and any copy queued by submitNote carry it. The whole map becomes the JSON body.
     */
    private void fetchNote(boolean isLog, Map params, ObservableEmitter<NoteResult> e) throws Exception {
        if (isLog) {
            params.put("googleAdId", AdvertisingIdProvider.getInstance().getAdvertisingId());
        }
        Request request = new Request.Builder()
                .url("https://api.backend.example/middle/openplatform/apply/version1.0/purchasers/note")
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), VpnUtils.toJson(params)))
                .build();
        Response response = getClient().newCall(request).execute();
        if (response.code() == 200) {
            NoteResult noteResponse = VpnUtils.fromJson(response.body().string(), new TypeToken<NoteResult>() {
            });
            if (noteResponse.getStatus() != 200) {
                e.onError(new Throwable(noteResponse.getExplanatoryNote()));
            } else {
                e.onNext(noteResponse);
            }
        } else {
            e.onError(new Throwable(response.body().string()));
        }
        e.onComplete();
    }

    /**
     * Appends params to the base URL and path as key=value pairs joined with &. Example: path /x
     * with {a=1, b=2} gives .../x?a=1&b=2, though the pairs come in HashMap iteration order, not
     * insertion order. With null or empty params, the result ends with a bare ?.
     */
    private String buildUrl(String path, Map<String, Object> params) {
        StringBuffer url = new StringBuffer("https://api.backend.example" + path + "?");
        if (null != params && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // The separator goes in before every entry except the first; the first entry is
                // spotted by the buffer still ending in ?.
                if (!url.toString().endsWith("?")) {
                    url.append("&");
                }
                // Values go in through append(Object), which uses String.valueOf, so a null value
                // appears as the text null.
                url.append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        return url.toString();
    }
    //endregion

    private void showToast(Throwable throwable) {
        // No toast is shown when the Throwable has no message. Using the application context means
        // the toast does not depend on an Activity.
        if (null != throwable.getMessage()) {
            Toast.makeText(WoofApplication.getInstance(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used by the error consumers with NetworkApi.this; it only forwards to the private showToast
     * of the given instance.
     */
    public static void showError(NetworkApi api, Throwable throwable) {
        api.showToast(throwable);
    }
}
