/*
 * Gathers app and device details into a string map for a billing request. The constructor starts a
 * background lookup of the advertising id. Its result reaches googleAdvertisingId only when the
 * task finishes on the main thread, so a generateBillingPayload call made before that puts null
 * under device_id. generateBillingPayload also adds the player id, an attribution value read from
 * a content provider and an extinfo JSON array of positional fields. Each small getter reads one
 * device or app value directly.
 */
package com.torromex.rupee.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torromex.rupee.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SqbaData {
    private Context context;
    private String googleAdvertisingId;

    public SqbaData(Context context){
        this.context = context;
        new GetGaidTask().execute();
    }

    private class GetGaidTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // When ad tracking is limited, a fixed text message is returned in place of the
                // id.
                if (adInfo.isLimitAdTrackingEnabled()) return "did not found GAID... sorry";
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            // adInfo stays null when the lookup threw, so a failed lookup yields an empty string
            // instead of null.
            if (adInfo == null) return "";
            return adInfo.getId();
        }

        @Override
        protected void onPostExecute(String s) {
            googleAdvertisingId = s;
        }
    }

    public String getAppName(){
        return context.getResources().getString(R.string.app_name);
    }

    public String getPackageName(){
        return "com.example.app";
    }

    public String getUDID(){
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public String getOSVersion(){
        return Build.VERSION.RELEASE;
    }
    public String getAppVersion(){
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
    public String getDeviceName(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker's name. Manufacturer "abc" with model "abc 1" gives "ABC 1",
        // while model "x1" gives "ABC x1" with the model's case left as it is.
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase(Locale.ENGLISH);
        } else {
            return String.format("%s %s", manufacturer.toUpperCase(Locale.ENGLISH), model);
        }
    }


    public Map<String, String> generateBillingPayload(){
        Map<String, String> payload = new HashMap<>();

        try{
            // The id gets a leading minus sign, so 42 becomes "-42". Any exception while reading
            // it leaves the key out entirely.
            payload.put("game_player_id", String.format("-%s", Manager.getGeneralManager().getState().getPlayerId()));
        }
        catch (Exception ex) {

        }

        payload.put("device_id", googleAdvertisingId);
        Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
        String columnName = "aid";
        String[] projection = {columnName};
        Cursor cursor = context.getContentResolver().query(uri,projection,null, null,null);
        try {
            // fb_mobile_cookie is set only when the provider returns at least one row, and a null
            // column value becomes an empty string. The finally block closes the cursor on every
            // path.
            if (cursor != null && cursor.moveToFirst()) {
                String attributionId = (cursor.getString(cursor.getColumnIndex(columnName)));
                payload.put("fb_mobile_cookie", attributionId != null ? attributionId : "");
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // Entries are read by position. In order they are "a2", the package name, version code,
        // version name, OS release, model, locale, short time zone name, carrier, screen width,
        // height and density, processor count, total and free storage in GB, and the time zone id.
        // Each fallback branch below adds as many entries as its normal branch.
        JsonArray extinfo = new JsonArray();
        extinfo.add(new JsonPrimitive("a2"));
        extinfo.add(new JsonPrimitive(getPackageName()));
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            extinfo.add(new JsonPrimitive(packageInfo.versionCode));
            extinfo.add(new JsonPrimitive(packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            extinfo.add(new JsonPrimitive(-1));
            extinfo.add(new JsonPrimitive("error"));
        }
        extinfo.add(new JsonPrimitive(Build.VERSION.RELEASE));
        extinfo.add(new JsonPrimitive(Build.MODEL));

        Locale currentLocale;
        try{
            currentLocale = context.getResources().getConfiguration().locale;
        }
        catch (Exception ex){
            currentLocale = Locale.getDefault();
        }

        // Joins language and country with an underscore, for example "en_US". A failure reading
        // the configuration falls back to the default locale.
        extinfo.add(new JsonPrimitive(currentLocale.getLanguage() + "_" + currentLocale.getCountry()));
        TimeZone tz = TimeZone.getDefault();
        // The short name follows whether daylight time is in effect right now, and it is
        // upper-cased.
        String tzTitle = tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT).toUpperCase();
        extinfo.add(new JsonPrimitive(tzTitle));

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            extinfo.add(new JsonPrimitive(manager.getNetworkOperatorName()));
        } else {
            extinfo.add(new JsonPrimitive("NoCarrier"));
        }
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                extinfo.add(new JsonPrimitive(dm.widthPixels));
                extinfo.add(new JsonPrimitive(dm.heightPixels));
                // Density is written as text with two decimals in English format, so 1.5 becomes
                // "1.50", while width and height stay numbers.
                extinfo.add(new JsonPrimitive(String.format(Locale.ENGLISH, "%.2f", dm.density)));
            } else {
                extinfo.add(new JsonPrimitive(0));
                extinfo.add(new JsonPrimitive(0));
                extinfo.add(new JsonPrimitive(0));
            }
        } catch (Exception ex) {
            extinfo.add(new JsonPrimitive(0));
            extinfo.add(new JsonPrimitive(0));
            extinfo.add(new JsonPrimitive(0));
        }


        int processor = Runtime.getRuntime().availableProcessors();
        // Guarantees a count of at least 1, even if the runtime reports less.
        processor = Math.max(processor, 1);
        extinfo.add(new JsonPrimitive(processor));

        long space;

        try {
            if (externalStorageExists()) {
                File f = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(f.getPath());
                // Casting to long before multiplying keeps the product from overflowing int. For
                // example, 8,000,000 blocks of 4096 bytes is 32,768,000,000 bytes, far above the
                // int limit.
                space = (long) statFs.getBlockCount() * statFs.getBlockSize();
            } else {
                space = 0;
            }

            // With no mounted external storage, or on any exception, the total is reported as 0.
            space = convertBytesToGB(space);
        } catch (Exception ex){
            space = 0;
        }

        extinfo.add(new JsonPrimitive(space));

        try {
            if (externalStorageExists()) {
                File f = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(f.getPath());
                // The same calculation with available blocks gives the free space, again 0 when
                // storage is missing or the reading fails.
                space = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
            } else {
                space = 0;
            }

            space = convertBytesToGB(space);
        } catch (Exception ex){
            space = 0;
        }
        extinfo.add(new JsonPrimitive(space));
        extinfo.add(new JsonPrimitive(tz.getID()));
        payload.put("extinfo", extinfo.toString());
        return payload;
    }

    private void initGaid() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    googleAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    private static boolean externalStorageExists() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Divides by 1024 three times and rounds to the nearest whole number. For example,
     * 32,768,000,000 bytes is about 30.52 and returns 31, and anything under half a gigabyte
     * returns 0.
     */
    private static long convertBytesToGB(double size) {
        double value = size / 1024 / 1024 / 1024;
        return Math.round(value);
    }
}
