/*
 * Static helpers for a VPN client app: showing and pinging server entries, turning a server's
 * config text into an OpenVPN profile and starting it, AES and MD5 string helpers, device and
 * locale lookups, and image and pixel helpers. The ping path runs measurePings, which fans out to
 * pingObservable, pingInfo and pingHost on the io scheduler and counts results in onPingDone
 * through the static doneCount. The connect path runs connectVpn, which chains loadVpnProfile and
 * startVpn and reports back to the VpnActivity through its message methods. Several helpers read
 * shared state from AppStateCache and the WoofApplication singleton.
 */
package com.torreno.loyalty.tools.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import callback.DoneCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.torreno.loyalty.R;
import com.torreno.loyalty.base.WoofApplication;
import com.torreno.loyalty.https.bean.VpnInfo;
import com.torreno.loyalty.tools.memory.AppStateCache;
import com.torreno.loyalty.uis.activitys.VpnActivity;
import com.google.gson.GsonBuilder;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.ProfileManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.reflect.TypeToken;

import com.bumptech.glide.signature.ObjectKey;

public class VpnUtils {

    /**
     * Builds the list label from the "en" entry of the name map, so an entry with no English name
     * shows as an empty string rather than " - Free".
     */
    public static String getDisplayName(VpnInfo vpnInfo) {
        String englishName = getEnglishName(vpnInfo);
        if (englishName == null || englishName.length() == 0) {
            return "";
        }

        return englishName + " - Free";
    }

    /**
     * Falls back to the launcher icon when there is no short designation; otherwise the name
     * lookup below picks the icon, and it may still fall back.
     */
    public static int getIconResId(VpnInfo vpnInfo) {
        if (vpnInfo == null || vpnInfo.getSimplicityDesignation() == null) {
            // 返回默认图标资源ID
            return R.mipmap.ic_launcher;
        }
        return getIconResIdByName(vpnInfo.getSimplicityDesignation());
    }

    /**
     * Returns null, not "", when the map exists but has no "en" key; getDisplayName handles both
     * cases.
     */
    public static String getEnglishName(VpnInfo vpnInfo) {
        if (vpnInfo != null && vpnInfo.getAppellationNames() != null) {
            return vpnInfo.getAppellationNames().get("en");
        }
        return "";
    }

    /**
     * Parses OpenVPN config text with ConfigParser and returns null if reading or parsing fails.
     * The text is turned into bytes with the platform default charset.
     */
    public static VpnProfile parseVpnConfig(String config) {
        ByteArrayInputStream in = null;
        InputStreamReader isr = null;
        try {
            in = new ByteArrayInputStream(config.getBytes());
            isr = new InputStreamReader(in);
            ConfigParser cp = new ConfigParser();

            cp.parseConfig(isr);
            VpnProfile vpProfile = cp.convertProfile();
            vpProfile.mCompatMode = 0;
            // duplicate the first connection
            Connection[] fallbackConnections = vpProfile.mConnections;
            // The result always holds exactly two entries, both the same first Connection object,
            // and any later remotes in the config are dropped. A profile with no connections is
            // left as parsed.
            if (fallbackConnections != null && fallbackConnections.length != 0) {
                vpProfile.mConnections = new Connection[]{fallbackConnections[0], fallbackConnections[0]};
            }
            return vpProfile;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    /**
     * Runs on the io scheduler. It writes the measured time into the shared VpnInfo before
     * emitting it, so callers read results from their own list objects rather than from the
     * emitted items.
     */
    private static void pingInfo(final VpnInfo info, final ObservableEmitter<VpnInfo> emitter) throws Exception{
        int time = pingHost(info.getSiteIp());
        info.setTime(time);
        emitter.onNext(info);
        emitter.onComplete();
    }
    private static ObservableSource<VpnInfo> pingObservable(final VpnInfo info) throws Exception{
        // subscribeOn(io) on each inner source lets flatMap run the blocking pings at the same
        // time instead of one after another.
        return Observable.create((ObservableEmitter<VpnInfo> emitter)-> pingInfo(info,emitter)).subscribeOn(Schedulers.io());
    }
    /**
     * The callback fires only when the count of finished pings equals the list size. For example,
     * with 3 servers the third onNext calls onDone once.
     */
    private static void onPingDone(DoneCallback callback,final List<VpnInfo> infos,VpnInfo info) throws Exception{
        doneCount++;

        if(callback!=null){
            if(doneCount == infos.size()){
                callback.onDone();
            }
        }
    }
    /**
     * An error ends the whole stream, so onDone is called here once, even if some pings never
     * finished.
     */
    private static void onPingError(DoneCallback callback,Throwable e) throws Exception{
        if(callback!=null){
            callback.onDone();
        }

    }
    @SuppressLint("CheckResult")
    public static void measurePings(final List<VpnInfo> infos, final DoneCallback callback) {
        if (infos == null || infos.size() == 0){
            if(callback!=null){
                callback.onDone();
            }
            return;
        }
        doneCount = 0;
        Observable.fromIterable(infos)
                .flatMap((VpnInfo info)->pingObservable(info))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((VpnInfo info)->onPingDone(callback,infos,info),(Throwable e)->onPingError(callback,e));
    }

    /**
     * Runs the system ping with one packet (-c 1) and a 2 second deadline (-w 2). The "--" ends
     * the option list, so a host beginning with "-" is not read as a flag. It blocks until the
     * process output ends.
     */
    private static int pingHost(String host) {
        String[] pingCommand = {"ping", "-c", "1", "-w", "2", "--", String.valueOf(host)};
        int avgRtt = -1;

        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec(pingCommand);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer output = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            String outputString = output.toString();
            // Worked example: for "rtt min/avg/max/mdev = 10.1/12.6/15.0/1.2 ms", skipping 19
            // characters leaves "10.1/12.6/15.0/1.2 ms". Index 1 after the split is "12.6", which
            // rounds to 13. A value that does not parse throws NumberFormatException, which is not
            // caught here.
            if (outputString != null && outputString.contains("min/avg/max/mdev")) {
                // skip past "min/avg/max/mdev = " and take the second value
                int index = outputString.indexOf("min/avg/max/mdev");
                String rttInfo = outputString.substring(index + 19);
                String[] rttArr = rttInfo.split("/");
                float avgRttFloat = Float.parseFloat(rttArr[1]);
                avgRtt = Math.round(avgRttFloat);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // No statistics line, or an average that rounds to 0 or less (for example 0.4 ms), becomes
        // 10000. Unreachable servers therefore sort as slowest instead of fastest.
        if (avgRtt <= 0) {
            avgRtt = 10000;
        }
        return avgRtt;
    }

    /**
     * The key's bytes serve as both the AES key and the CBC IV. Because the IV must be 16 bytes,
     * only a 16-character key gets past init, and any other length returns "". Base64.DEFAULT
     * wraps long output and ends it with a newline.
     */
    public static String aesEncrypt(String key, String input) {
        try {
            byte[] raw = key.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,skeySpec, new IvParameterSpec(key.getBytes()));
            byte[] encrypted = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));

            byte[] encodedBytes= Base64.encode(encrypted, Base64.DEFAULT);
            return new String(encodedBytes);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Reverses aesEncrypt with the same key-as-IV setup. On any listed failure it returns "", so
     * an empty plaintext cannot be told apart from a failure.
     */
    public static String aesDecrypt(String key, String encrypted) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("ASCII"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(key.getBytes()));
            byte[] original = cipher.doFinal(Base64.decode(encrypted.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
            return new String(original, StandardCharsets.UTF_8);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * A fresh Gson with default settings is built on every call, so no configuration carries over
     * between calls.
     */
    public static <T> String toJson(T object) {
        return new GsonBuilder().create().toJson(object);
    }

    /**
     * With a Map<String,Object> type, Gson's defaults turn JSON numbers into Double values, which
     * matchesAnyJsonValue relies on.
     */
    public static <T> T fromJson(String jsonString, TypeToken<T> typeToken) {
        return new GsonBuilder().create().fromJson(jsonString, typeToken.getType());
    }

    /**
     * Reads the currently selected server from AppStateCache. It parses the config only once and
     * stores the profile on the VpnInfo, so later connects reuse it. If parsing returns null,
     * onNext(null) is rejected by RxJava 2 and reaches onVpnError as an error. The onComplete
     * after onError is ignored.
     */
    private static void loadVpnProfile(ObservableEmitter<VpnProfile> emitter) throws Exception{
        VpnInfo sel = AppStateCache.getInstance().getCurrentVpn();
        String config = sel.getConfig();
        if (config == null) {
            emitter.onError(new Throwable("get config fail"));
        }else{
            VpnProfile profile = sel.getVpnProfile();
            if (profile == null) {
                profile = parseVpnConfig(config);
                sel.setVpnProfile(profile);
            }
            emitter.onNext(profile);
        }
        emitter.onComplete();
    }
    /**
     * Registers the profile with the OpenVPN ProfileManager and saves both the profile and the
     * profile list before emitting. The activity's LAUNCH_PROFILE step runs only after these
     * writes.
     */
    private static void startVpn(VpnActivity activity, VpnProfile profile, ObservableEmitter<VpnProfile> emitter) throws Exception{
        ProfileManager vpnService = ProfileManager.getInstance(activity);
        vpnService.addProfile(profile);
        ProfileManager.saveProfile(activity, profile);
        vpnService.saveProfileList(activity);
        emitter.onNext(profile);
        emitter.onComplete();
    }
    private static ObservableSource<VpnProfile> startVpnObservable(VpnActivity activity, VpnProfile profile) throws Exception{
        return Observable.create((ObservableEmitter<VpnProfile> emitter)->startVpn(activity,profile,emitter));
    }
    /**
     * Runs on the main thread. It tells the activity to launch the saved profile right away.
     */
    private static void onVpnStarted(VpnActivity activity, VpnProfile profile)  throws Exception{
        activity.sendMessageNow(VpnActivity.LAUNCH_PROFILE);
    }
    /**
     * Forwards the error text, which may be null, to the activity as the obj of a
     * START_VPN_PROFILE message.
     */
    private static void onVpnError(VpnActivity activity, Throwable error) throws Exception{
        Message msg = new Message();
        msg.what = VpnActivity.START_VPN_PROFILE;
        msg.obj = error.getMessage();
        activity.postMessage(msg);
    }
    @SuppressLint("CheckResult")
    public static void connectVpn(VpnActivity activity) {
        Observable.create((ObservableEmitter<VpnProfile> emitter) -> loadVpnProfile(emitter))
                .flatMap((VpnProfile profile)-> startVpnObservable(activity,profile))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .onTerminateDetach()
                .subscribe((VpnProfile profile)->onVpnStarted(activity,profile),(Throwable error)->onVpnError(activity,error));

    }

    @SuppressLint("SimpleDateFormat")
    public static String formatElapsed(String format) {
        // The elapsed duration is formatted as a UTC time of day. For example, 3723000 ms with
        // "HH:mm:ss" gives "01:02:03". Hours wrap after 24, and a connect time of 0 gives the time
        // since the epoch.
        SimpleDateFormat dateFm = new SimpleDateFormat(format);
        dateFm.setTimeZone(TimeZone.getTimeZone("UTC"));
        long ts = System.currentTimeMillis() - AppStateCache.getInstance().getConnectTime();
        return dateFm.format(ts);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        try {
            return Settings.Secure.getString(WoofApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Uses the SIM country, or the first locale's country when there is no SIM country, and always
     * returns it lowercased, for example "us".
     */
    public static String getSimCountry() {
        TelephonyManager tm = (TelephonyManager) WoofApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = tm != null ? tm.getSimCountryIso() : null;

        if (simCountry == null || simCountry.length() == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                simCountry = WoofApplication.getInstance().getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                simCountry = WoofApplication.getInstance().getResources().getConfiguration().locale.getCountry();
            }
        }

        return simCountry.toLowerCase();
    }
    /**
     * Hashes the Android ID, the build serial and the build time into a 32-character hex string.
     * It returns "" only if something throws before the hash is assigned.
     */
    public static String getDeviceId() {
        String unique_id = "";
        try {
            unique_id = getAndroidId() + Build.SERIAL + Build.TIME;
            unique_id = md5(unique_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unique_id;
    }

    /**
     * On N and above it reads the first locale of the app configuration; older versions use the
     * single locale field.
     */
    public static String getLanguage() {
        String language = "";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            language = WoofApplication.getInstance().getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            language = WoofApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
        }

        return language;
    }

    /**
     * Returns "" if the package lookup fails.
     */
    public static String getAppVersionName() {
        String versionName = "";

        try {
            PackageInfo packageInfo = WoofApplication.getInstance().getPackageManager().getPackageInfo(WoofApplication.getInstance().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
     * 2.625 gives 26.25 + 0.5, which truncates to 26.
     */
    public static int dpToPx(int dp) {
        float density = WoofApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
    /**
     * Uses the platform dimension when it exists. Otherwise it rounds 24 dp up, for example to 66
     * px at density 2.75.
     */
    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        Resources resources = WoofApplication.getInstance().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }else{
            statusBarHeight = (int) Math.ceil(24 * resources.getDisplayMetrics().density); // fall back to 24dp
        }
        return statusBarHeight;
    }
    /**
     * Maps a designation to a mipmap name, for example "US-East" becomes "us_east". "do" maps to
     * "do1" because a Java keyword cannot be a resource name. Unknown names and any exception keep
     * the launcher icon.
     */
    public static int getIconResIdByName(String imageName) {
        int resourceId = R.mipmap.ic_launcher;

        try {
            if (imageName == null || imageName.length() == 0) return resourceId;

            imageName = imageName.toLowerCase().replaceAll("-", "_");
            if (imageName.equals("do")) imageName = "do1";

            int found = WoofApplication.getInstance().getResources().getIdentifier(imageName, "mipmap", WoofApplication.getInstance().getPackageName());
            if (found != 0) resourceId = found;
        } catch (Exception e) {
            // keep the launcher icon on failure
        }
        return resourceId;
    }

    /**
     * Clears every row at the provider URI and then inserts one row, so the provider holds only
     * the latest value.
     */
    public static void saveToProvider(int maxid){
        String URL = "content://com.torreno.loyalty.tools.helper.WoofContentProvider/woof";
        Uri uri = Uri.parse(URL);

        WoofApplication.getInstance().getContentResolver().delete(uri, null, null);

        ContentValues values = new ContentValues();
        values.put("title", "title");
        values.put("value", maxid);

        WoofApplication.getInstance().getContentResolver().insert(uri, values);
    }

    /**
     * The current-time signature makes a new cache key on every call, so Glide never reuses an
     * earlier cached result for this view.
     */
    public static void loadImageWithFade(Context context, Object url, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .signature(new ObjectKey(System.currentTimeMillis()))
                .into(imageView);
    }

    /**
     * Center-crops first and then rounds the corners, with the radius given in dp and converted to
     * pixels.
     */
    public static void loadRoundedImage(Context context,Object url,ImageView imageView,int radiusInDp) {
        RequestOptions options = new RequestOptions()
                .transform(new CenterCrop(),new RoundedCorners(dpToPx(radiusInDp)));
        Glide.with(context).load(url).apply(options).into(imageView);
    }
    /**
     * Returns true as soon as any listed key holds a number found in values. Numbers arrive as
     * Double and are truncated, so {"a":3} and {"a":3.9} both match 3. A key holding a non-numeric
     * value throws NumberFormatException.
     */
    public static boolean matchesAnyJsonValue(String jsonString, List<String> keys, List<Integer> values) {
        if (jsonString == null || keys == null || values == null) {
            return false;
        }

        Map<String, Object> map = VpnUtils.fromJson(jsonString, new TypeToken<Map<String,Object>>(){});
        if (map == null) {
            return false;
        }

        for (int i = 0; i < keys.size(); i++) {
            if (map.get(keys.get(i)) != null) {
                int mapValue = (int) Double.parseDouble(String.valueOf(map.get(keys.get(i))));
                if (values.contains(mapValue)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Produces lowercase hex and pads bytes below 16 with a leading zero, so every hash is 32
     * characters. If the digest fails, the hash stays empty and the result is "".
     */
    public static String md5(String input) {
        byte[] hash = new byte[0];
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            hash = digest.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder hexString = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            int i = b & 0xFF;
            if (i < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(i));
        }

        return hexString.toString();
    }

    /**
     * Shows a short toast and returns false while a connection is in progress or waiting. It
     * returns true otherwise.
     */
    public static boolean checkNotBusy() {
        if (AppStateCache.getInstance().isConnecting()||AppStateCache.getInstance().isWaiting()){
            Toast.makeText(WoofApplication.getInstance(), "Woooof! Connecting...Waiting...!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    /**
     * The elapsed argument is a timestamp in epoch milliseconds. The interval defaults to 20
     * seconds unless the config sets a nonzero value. With no config it always returns false. For
     * example, with a 20 second interval, a timestamp from 25000 ms ago gives true.
     */
    public static boolean isReinvigorateDue(long elapsed){
        int interval = 20;
        if(AppStateCache.getInstance().getConfig() != null && AppStateCache.getInstance().getConfig().getPlacardReinvigorateTime()!=0){
            interval = AppStateCache.getInstance().getConfig().getPlacardReinvigorateTime();
        }
        if(AppStateCache.getInstance().getConfig()!=null && System.currentTimeMillis()-elapsed>=interval*1000L){
            return true;
        }
        return false;
    }
    @SuppressLint("LogNotTimber")
    public static void logInfo(String msg) {
    }
    @SuppressLint("LogNotTimber")
    public static void logWarning(String msg) {
    }

    public static void logDebug(String msg) {
    }
    /**
     * Shared by all measurePings calls. It is reset at the start of each call and counted up in
     * onPingDone on the main thread.
     */
    public static int doneCount;
}
