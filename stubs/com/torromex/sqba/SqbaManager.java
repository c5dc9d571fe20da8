// Stand-in for com.torromex.sqba.SqbaManager, the manager of the maker's Sqba SDK, which can't be had.
// No Sqba server can be had: this one keeps the app registration, privacy agreements, banner uses,
// versions seen and bonus codes in a JSON file in the files dir (pathDirFiles), so they outlast a
// restart, and answers from it. Callbacks run on the calling thread, before the call returns.
// A purchase check stands for the app store: it answers unpaid, unless a test has called setPaidForTest.
package com.torromex.sqba;

import com.torromex.sqba.common.ErrorCode;
import com.torromex.sqba.common.SqbaCallback;
import com.torromex.sqba.entities.BannerType;
import com.torromex.sqba.entities.Modules;
import com.torromex.sqba.entities.UseTypeBonus;
import com.torromex.sqba.entities.billing.IAndroidPurchaseItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SqbaManager {
    private static final String STORE_FILE = "sqba_store.json";
    private static final String ICON_FILE = "sqba_app_icon";
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static SqbaManager instance;
    private static final Set<String> paidForTest = new HashSet<>();

    private final SqbaInitParams params;
    private final File dir;
    private final File storeFile;
    private final SqbaState state = new SqbaState();
    private final SecureRandom random = new SecureRandom();
    private JSONObject store;

    private SqbaManager(SqbaInitParams params) {
        this.params = params;
        this.dir = new File(params.pathDirFiles);
        this.storeFile = new File(dir, STORE_FILE);
        this.store = load();
    }

    public static synchronized void init(SqbaInitParams params) {
        instance = new SqbaManager(params);
    }

    public static synchronized SqbaManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SqbaManager.init was not called");
        }
        return instance;
    }

    /** Test-only: the store answers the given sku as paid from now on. */
    public static synchronized void setPaidForTest(String sku) {
        paidForTest.add(sku);
    }

    /** Test-only: every purchase is unpaid again. */
    public static synchronized void clearPaidForTest() {
        paidForTest.clear();
    }

    public SqbaState getState() {
        return state;
    }

    public synchronized void saveInfoAboutNewAppAndroid(File icon, String urlScheme, Runnable onSuccess, SqbaCallback<ErrorCode> onFail) {
        if (icon == null || !icon.isFile() || urlScheme == null || urlScheme.isEmpty()) {
            fail(onFail, ErrorCode.BAD_REQUEST, "app icon or url scheme missing");
            return;
        }
        try {
            File savedIcon = new File(dir, ICON_FILE);
            try (InputStream in = new FileInputStream(icon); OutputStream out = new FileOutputStream(savedIcon)) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            JSONObject app = new JSONObject()
                    .put("app_name", params.appName)
                    .put("app_id", params.appId)
                    .put("udid", params.udid)
                    .put("os", String.valueOf(params.os))
                    .put("version_os", params.versionOS)
                    .put("device_name", params.deviceName)
                    .put("url_scheme", urlScheme)
                    .put("icon", savedIcon.getAbsolutePath());
            store.put("app", app);
            save();
        } catch (IOException | JSONException e) {
            fail(onFail, ErrorCode.STORAGE, e.toString());
            return;
        }
        params.stdOut.call("app registered: " + params.appId);
        run(onSuccess);
    }

    /**
     * No remote configs can be had, so the local files stay in use. The version is the latest when
     * no higher one was passed before.
     */
    public synchronized void updateVersionsAndroid(String version, Modules modules, BannerType bannerType, boolean firstRun,
                                                   Runnable onSuccess, SqbaCallback<ErrorCode> onFail) {
        String current = version == null ? "" : version;
        try {
            JSONObject versions = child("versions");
            String highest = versions.optString("highest", "");
            boolean latest = compareVersions(current, highest) >= 0;
            if (latest) {
                versions.put("highest", current);
            }
            versions.put("modules_all", modules != null && modules.isAll());
            save();
            state.setLatestVersion(latest);
        } catch (IOException | JSONException e) {
            fail(onFail, ErrorCode.STORAGE, e.toString());
            return;
        }
        run(onSuccess);
    }

    public synchronized void sendPrivacyAgreement(String userId, String version, Runnable onSuccess, SqbaCallback<ErrorCode> onFail) {
        try {
            JSONObject privacy = child("privacy");
            String user = String.valueOf(userId);
            JSONObject versions = privacy.optJSONObject(user);
            if (versions == null) {
                versions = new JSONObject();
                privacy.put(user, versions);
            }
            versions.put(String.valueOf(version), System.currentTimeMillis());
            save();
        } catch (IOException | JSONException e) {
            fail(onFail, ErrorCode.STORAGE, e.toString());
            return;
        }
        run(onSuccess);
    }

    /** A check against the app store, which can't be had: unpaid unless a test set the sku paid. */
    public synchronized void checkBillingAndroid(IAndroidPurchaseItem item, Map<String, String> payload,
                                                 SqbaCallback<Boolean> onSuccess, SqbaCallback<ErrorCode> onFail) {
        if (item == null || item.getSku() == null) {
            fail(onFail, ErrorCode.BAD_REQUEST, "no purchase");
            return;
        }
        if (!paidForTest.contains(item.getSku())) {
            fail(onFail, ErrorCode.NOT_PAID, "purchase not paid: " + item.getSku());
            return;
        }
        if (onSuccess != null) {
            onSuccess.call(true);
        }
    }

    public synchronized void useBanner(int bannerId) {
        try {
            JSONObject banners = child("banners");
            String key = String.valueOf(bannerId);
            banners.put(key, banners.optInt(key) + 1);
            save();
        } catch (IOException | JSONException e) {
            params.stdErr.call("banner use not saved: " + e);
        }
    }

    /**
     * The bonus is an amount of stars: a number, or JSON with "stars" or "value" (a serialized
     * amount). Answers the new code, "XX-XX-XX-XX".
     */
    public synchronized void generateCodeWithBonus(UseTypeBonus type, String bonus, SqbaCallback<String> onSuccess, SqbaCallback<ErrorCode> onFail) {
        double stars = bonusStars(bonus);
        if (!(stars > 0)) {
            fail(onFail, ErrorCode.BAD_REQUEST, "bonus carries no stars: " + bonus);
            return;
        }
        String code;
        try {
            JSONObject codes = child("codes");
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    if (i > 0 && i % 2 == 0) {
                        sb.append('-');
                    }
                    sb.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
                }
                code = sb.toString();
            } while (codes.has(code));
            codes.put(code, new JSONObject().put("type", String.valueOf(type)).put("stars", stars).put("used", false));
            save();
        } catch (IOException | JSONException e) {
            fail(onFail, ErrorCode.STORAGE, e.toString());
            return;
        }
        if (onSuccess != null) {
            onSuccess.call(code);
        }
    }

    /** Answers the code's bonus, {"stars": n}, once; a used or unknown code fails. */
    public synchronized void useGeneratedCode(String code, SqbaCallback<String> onSuccess, SqbaCallback<ErrorCode> onFail) {
        String key = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        String answer;
        try {
            JSONObject entry = child("codes").optJSONObject(key);
            if (entry == null) {
                fail(onFail, ErrorCode.NOT_FOUND, "unknown code: " + code);
                return;
            }
            if (entry.optBoolean("used")) {
                fail(onFail, ErrorCode.ALREADY_USED, "code already used: " + code);
                return;
            }
            entry.put("used", true);
            try {
                save();
            } catch (IOException e) {
                entry.put("used", false);
                throw e;
            }
            answer = new JSONObject().put("stars", entry.getDouble("stars")).toString();
        } catch (IOException | JSONException e) {
            fail(onFail, ErrorCode.STORAGE, e.toString());
            return;
        }
        if (onSuccess != null) {
            onSuccess.call(answer);
        }
    }

    private static double bonusStars(String bonus) {
        if (bonus == null) {
            return 0;
        }
        String text = bonus.trim();
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException notNumber) {
            try {
                JSONObject json = new JSONObject(text);
                return json.has("stars") ? json.getDouble("stars") : json.getDouble("value");
            } catch (JSONException e) {
                return 0;
            }
        }
    }

    /** Compares dotted versions part by part as numbers; "" is the lowest. */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\D+");
        String[] pb = b.split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : -1;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : -1;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return a.compareTo(b);
    }

    private JSONObject child(String name) throws JSONException {
        JSONObject child = store.optJSONObject(name);
        if (child == null) {
            child = new JSONObject();
            store.put(name, child);
        }
        return child;
    }

    private JSONObject load() {
        if (!storeFile.isFile()) {
            return new JSONObject();
        }
        try (InputStream in = new FileInputStream(storeFile)) {
            byte[] data = new byte[(int) storeFile.length()];
            int off = 0;
            int read;
            while (off < data.length && (read = in.read(data, off, data.length - off)) != -1) {
                off += read;
            }
            return new JSONObject(new String(data, 0, off, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            params.stdErr.call("sqba store unreadable, starting empty: " + e);
            return new JSONObject();
        }
    }

    private void save() throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        File tmp = new File(dir, STORE_FILE + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(store.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(storeFile)) {
            throw new IOException("can't write " + storeFile);
        }
    }

    private void fail(SqbaCallback<ErrorCode> onFail, int code, String message) {
        params.stdErr.call(message);
        if (onFail != null) {
            onFail.call(new ErrorCode(code, message));
        }
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
