/*
 * Lazily created singleton that wraps SqbaManager for the app. Construction reads the app context
 * and a stored first-run flag and initializes SqbaManager; on first run it then uploads the
 * launcher icon and URL scheme, clearing the flag once that succeeds. The other methods forward to
 * SqbaManager to update configuration and modules, record privacy consent, verify purchases,
 * redeem and generate bonus codes, and query its state, turning its error codes into exceptions,
 * notifications or log lines. Redeemed codes are kept in memory, and setSqbaData must be called
 * before checkBilling.
 */
package com.torromex.rupee.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.NotificatorViewController;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.delegates.Action;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.SqbaData;
import com.torromex.rupee.model.shop.ShopItem;
import com.torromex.rupee.model.socialCore.Callback;
import com.torromex.rupee.model.socialCore.ObjectCallback;
import com.torromex.sqba.SqbaInitParams;
import com.torromex.sqba.SqbaManager;
import com.torromex.sqba.common.ErrorCode;
import com.torromex.sqba.common.OS;
import com.torromex.sqba.entities.BannerType;
import com.torromex.sqba.entities.LocalBanner;
import com.torromex.sqba.entities.Modules;
import com.torromex.sqba.entities.UseTypeBonus;
import com.torromex.sqba.entities.billing.IAndroidPurchaseItem;
import com.torromex.sqba.entities.billing.PurchaseType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SqbaHelper {
    /**
     * Public preference key that this class itself never reads or writes.
     */
    public final static String KEY_CURRENT_BONUS_CODE = "sqba_current_bonus_code";

    private static final String LOG_TAG = "SqbaHelper";
    private static SqbaHelper instanse = null;
    private static final String FIRST_RUN_SAVE_KEY = "first_run_app";

    /**
     * Codes redeemed through useCurrentCode by this instance, held only in memory and checked by
     * isUsedCode.
     */
    private List<String> usedCodes = new ArrayList<>();

    /**
     * Static and initially null; checkBilling calls generateBillingPayload on it.
     */
    private static SqbaData sqbaData = null;

    private Context context;


    private SharedPreferences sharedPref;

    /**
     * Read in the constructor from preferences and defaulting to true; the success callback of
     * saveInfoAboutNewApp clears only the stored value, not this field, so updateVersions still
     * sends the value read at construction.
     */
    boolean firstRun = true;

    /**
     * The first call constructs the helper, which also runs initSqba and the first-run upload.
     */
    public static SqbaHelper getInstanse() {
        if (instanse == null)
            instanse = new SqbaHelper();
        return instanse;
    }

    private SqbaHelper() {
        // The preferences file is named by the package name plus the log tag and holds the
        // first-run flag.
        context = ClickerCoreApplication.getContext();
        sharedPref = context.getSharedPreferences(context.getPackageName() + LOG_TAG, Context.MODE_PRIVATE);
        firstRun = sharedPref.getBoolean(FIRST_RUN_SAVE_KEY, true);
        initSqba();
    }

    public static void setSqbaData(SqbaData data) {
        sqbaData = data;
    }

    public void initSqba() {
        // Identity and environment for SqbaManager: app name, package name as id, a device id read
        // from settings under the ANDROID_ID key, files directory, OS release, and manufacturer
        // with model; its output and error lines go to Logcat under the log tag.
        SqbaInitParams params =
            new SqbaInitParams.Builder()
                .appName(context.getString(R.string.app_name))
                .appId(context.getPackageName())
                .udid(Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .pathDirFiles(context.getFilesDir().toString())
                .versionOS(Build.VERSION.RELEASE)
                .deviceName(String.format(Locale.ENGLISH, "%s %s", Build.MANUFACTURER, Build.MODEL))
                .os(OS.ANDROID)
                .stdOut(msg -> Log.i(LOG_TAG, msg))
                .stdErr(msg -> Log.e(LOG_TAG, msg))
                .build();

        // Initialization comes before saveInfoAboutNewApp, which reaches SqbaManager through
        // getInstance.
        SqbaManager.init(params);

        saveInfoAboutNewApp();
    }

    /**
     * здесь работаем с sqba - добавление конфигурации, модулей и баннеров
     */
    public void saveInfoAboutNewApp() {
        // Runs only while the first-run flag read at construction is true.
        if (!firstRun)
            return;

        //try get specialty file
        File fileIcon;
        try {
            // The launcher icon is looked up by name among mipmap resources and copied to a temp
            // file so it can be passed as a File; an IOException becomes a RuntimeException, which
            // escapes the constructor when called from there.
            try (InputStream iconStream = context.getResources().openRawResource(context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName()))) {
                fileIcon = File.createTempFile("app_icon", "tmp");
                try (OutputStream iconOut = new FileOutputStream(fileIcon)) {
                    copyFile(iconStream, iconOut);
                }
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Can't create temp file with app icon", e);
        }

        SqbaManager.getInstance().saveInfoAboutNewAppAndroid(
            fileIcon,
            context.getString(R.string.url_scheme),
            () -> {
                Log.d(LOG_TAG, "save info about new game is success");
                SharedPreferences.Editor editor = sharedPref.edit();
                // The stored flag is cleared only on success, so a failed upload is attempted
                // again on a later construction.
                editor.putBoolean(FIRST_RUN_SAVE_KEY, false);
                editor.apply();
            },
            code -> {
                Log.e(LOG_TAG, "save info about new game for sqba is fail" + code.toString());
            });

    }

    /**
     * обновляем конфигурацию sqba и модули
     */
    public void updateVersions(Callback callback) {
        String version = "";
        try {
            // Falls back to an empty version string if the package lookup fails.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Modules modules = new Modules();
        // Requests every module, no banner type, and the first-run flag read at construction.
        modules.setAll(true);
        SqbaManager.getInstance().updateVersionsAndroid(
            version,
            modules,
            BannerType.NONE,
            firstRun,
            () -> {
                Log.d(LOG_TAG, "update version is success");
                // callback must be non-null; on failure it gets an Exception whose message is the
                // numeric error code.
                callback.onSuccess();
            },
            code -> {
                Log.e(LOG_TAG, "update version is fail");
                callback.onFail(new Exception(String.valueOf(code.code)));
            });
    }

    public void sendPrivacyAgreement(String userId, String version, Runnable onSuccess, Action<ErrorCode> onFail){
        SqbaManager.getInstance().sendPrivacyAgreement(
            userId,
            version,
            onSuccess,
            error -> {
                // onFail may be null, while onSuccess is passed through unchanged.
                if (onFail != null) {
                    onFail.invoke(error);
                }
            }
        );
    }


    /**
     * проверяем обновлена ли версия с sqba
     */
    public boolean isUpdatedVersion() {
        return SqbaManager.getInstance().getState().isLatestVersion();
    }

    /**
     * используются ли локальные файлы sqba или с сервера
     */
    public boolean isUsingLocalFiles() {
        return SqbaManager.getInstance().getState().isUsingLocalFiles();
    }


    /**
     * Copies until read returns -1; the caller's try-with-resources blocks close both streams.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Проверяем покупку на сервере sqba, способ для android
     */
    public void checkBilling(ShopItem item, String signature, String purchaseDataJson, ObjectCallback<Boolean> callback) {
        Map<String, String> ext = new HashMap<>();
        ext.put(signature, purchaseDataJson);

        // Adapts the shop item to the purchase interface SqbaManager expects, returning the
        // signature and purchase JSON as given.
        IAndroidPurchaseItem sqbaItem = new IAndroidPurchaseItem() {
            @Override
            public float getAmount() {
                return item.getDollarEquivalent();
            }

            @Override
            public String getSku() {
                return item.getIapName();
            }

            @Override
            public PurchaseType getType() {
                // Subscription takes precedence over consumable, and an item that is neither
                // counts as non-consumable.
                return item.isSubscription() ? PurchaseType.SUBSCRIPTION : item.isConsumable() ? PurchaseType.CONSUMABLE : PurchaseType.NON_CONSUMABLE;
            }

            @Override
            public String getSignature() {
                return signature;
            }

            @Override
            public String getPurchaseDataJson() {
                return purchaseDataJson;
            }
        };

        SqbaManager.getInstance().checkBillingAndroid(
            sqbaItem,
            sqbaData.generateBillingPayload(),
            callback::onSuccess,
            code -> callback.onFail(new Exception(String.valueOf(code.code)))
        );
    }

    public LocalBanner getNextBanner() {
        return new LocalBanner();
    }

    public void useBanner() {
        if (getNextBanner() != null) {
            SqbaManager.getInstance().useBanner(getNextBanner().getId());
        }
    }

    public void useCurrentCode(String bonusCode) {
        // Null or empty codes are ignored.
        if (bonusCode == null || bonusCode.length() == 0)
            return;

        SqbaManager.getInstance().useGeneratedCode(
            bonusCode,
            code -> {
                // Both success paths record the code as the user entered it, not the reformatted
                // variant, and then credit stars from the response.
                usedCodes.add(bonusCode);
                addStarsFromBonusCode(code);
            },
            error -> {
                StringBuilder formattedCode = new StringBuilder();
                // On failure the code is retried in the other format: a dash after the first
                // character means all dashes are removed ("AB-CD" gives "ABCD"), otherwise a dash
                // goes before every second character ("ABCDEF" gives "AB-CD-EF").
                if (bonusCode.indexOf('-') > 0) {
                    formattedCode = new StringBuilder(bonusCode.replace("-", ""));
                } else {
                    for (int i = 0; i < bonusCode.length(); i++) {
                        if (i > 0 && i % 2 == 0) {
                            formattedCode.append('-');
                        }
                        formattedCode.append(bonusCode.charAt(i));
                    }
                }
                SqbaManager.getInstance().useGeneratedCode(
                    formattedCode.toString(),
                    code -> {
                        usedCodes.add(bonusCode);
                        addStarsFromBonusCode(code);
                    },
                    err -> {
                        // The failure alert appears only after both attempts fail.
                        NotificatorViewController.getInstance().showNotification(context.getResources().getString(R.string.microalert_bonus_code_failed));
                    }
                );

            }
        );
    }

    private void addStarsFromBonusCode(String stringCode) {
        try {
            com.fasterxml.jackson.databind.ObjectMapper mapper = createMapper();
            JsonNode tree = mapper.readTree(stringCode);
            // The "stars" number is truncated to int, so 2.9 credits 2 stars.
            int stars = (int) tree.get("stars").asDouble();
            if (stars > 0) {
                Manager.getGameManager().addStars(stars);
                String text =
                        context.getResources().getString(R.string.microalert_bonus_code_success, Integer.toString(stars), context.getResources().getQuantityString(R.plurals.counted_stars, stars));
                NotificatorViewController.getInstance().showNotification(text);
            } else {
                // A count of zero or less is thrown to reach the catch block; a missing "stars"
                // field makes get return null and ends there as well, so every failure shows the
                // same alert.
                throw new Exception("count input stars <= 0 or error parsing");
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage(), e);
            NotificatorViewController.getInstance().showNotification(context.getResources().getString(R.string.microalert_bonus_code_failed));
        }

    }


    public void generateCode() {
        // Serializes a People built with 99.0 and requests a mass-use code carrying it; the
        // outcome is only logged.
        People people = new People(99.);

        String peopleStr = null;
        try {
            peopleStr = createMapper().writeValueAsString(people);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return;
        }
        SqbaManager.getInstance().generateCodeWithBonus(
            UseTypeBonus.MASS,
            peopleStr,
            response -> Log.d(LOG_TAG, "GENERATE CODE SUCCESS" + response),
            code -> Log.d(LOG_TAG, "GENERATE CODE FAIL")
        );


    }

    public boolean isUsedCode(String code) {
        // Exact string comparison against codes redeemed by this instance, so a reformatted
        // variant of a redeemed code does not match.
        for (String item : usedCodes) {
            if (item.equals(code))
                return true;
        }
        return false;
    }

    private static com.fasterxml.jackson.databind.ObjectMapper createMapper() {
        // A fresh mapper on each call: unknown JSON properties are ignored, setters and
        // is-prefixed getters are not auto-detected, null map values are left out of output, and
        // output is indented.
        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        mapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
        mapper.disable(MapperFeature.AUTO_DETECT_SETTERS);
        mapper.disable(MapperFeature.AUTO_DETECT_IS_GETTERS);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);

        return mapper;
    }
}
