// Stand-in for the VK screen of the maker's VK helper library (com.torromex.vksociallibrary), which
// can't be had: a plain screen that signs in through the real VK SDK and returns what was done.
// RESULT_OK with EXTRA_CONNECTED once signed in; RESULT_CANCELED when sign-in fails. Inviting,
// joining the group and sharing are not offered here; their extras tell VkSocialManager of them.
package com.torromex.vksociallibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

public class VkSocialActivity extends Activity {
    public static final String EXTRA_CONNECTED = "vk_connected";
    public static final String EXTRA_INVITED = "vk_invited";
    public static final String EXTRA_JOINED = "vk_joined";
    public static final String EXTRA_SHARED = "vk_shared";

    private static final String TAG = "VkSocialActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        try {
            if (VKSdk.isLoggedIn()) {
                finishConnected();
                return;
            }
            VKSdk.login(this, VKScope.FRIENDS, VKScope.WALL, VKScope.GROUPS);
        } catch (RuntimeException e) {
            Log.e(TAG, "VK sign-in can't start", e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                finishConnected();
            }

            @Override
            public void onError(VKError error) {
                Log.i(TAG, "VK sign-in failed: " + (error != null ? error.errorMessage : null));
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void finishConnected() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CONNECTED, true));
        finish();
    }
}
