package com.torromex.rupee;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.vksociallibrary.VkSocialActivity;
import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VK in the game: the SDK set up at start, the airship's VK platform, VK login from SocialActivity. */
@RunWith(RobolectricTestRunner.class)
public class VkTest {

    @Test
    @Config(qualifiers = "ru")
    public void theAirshipOpensTheVkPlatformAndSocialActivityLoginReachesVkSignInWhichWhenLeftReachesTheCaller() {
        GameDriver game = GameDriver.launch(null);
        MainActivity main = game.runUntil(MainActivity.class, 120);
        int stars = Manager.getGameState().getStars();

        // the airship (Russian locale) opens the VK platform, which signs in on VK's screen with the app's VK id
        assertEquals(View.VISIBLE, game.view("vk_airship_animated").getVisibility());
        main.findViewById(R.id.vk_airship).performClick();
        Intent platform = nextStartedActivity();
        assertEquals(VkSocialActivity.class.getName(), platform.getComponent().getClassName());
        ActivityController<VkSocialActivity> screen = Robolectric.buildActivity(VkSocialActivity.class, platform).setup();
        leaveVkSignIn(screen.get());

        // VK's screen was left: the platform answers with nothing done, and the stars stay
        assertTrue(screen.get().isFinishing());
        shadowOf(main).receiveResult(platform, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        assertEquals(stars, Manager.getGameState().getStars());
        assertFalse(Manager.getGameState().isLoggedInPast());

        // sharing a building to VK from SocialActivity asks for VK login first; leaving it reaches the share's failure
        List<Exception> failures = new ArrayList<>();
        main.postBuildingToVk(Manager.getGameState().getBuildings().get(0), null, VkRequestTest.callback(failures));
        assertTrue(failures.isEmpty());
        leaveVkSignIn(main);
        assertEquals(1, failures.size());
    }

    /** The activity the game starts next, once the events before it have reached their subscribers. */
    private static Intent nextStartedActivity() {
        for (int i = 0; i < 40 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * VK's sign-in screen was started for the caller, its page asking VK for the app's VK id; the player leaves it,
     * and its answer goes back to the caller.
     */
    private static void leaveVkSignIn(Activity caller) {
        Intent signIn = nextStartedActivity();
        assertEquals(VKServiceActivity.class.getName(), signIn.getComponent().getClassName());
        ActivityController<VKServiceActivity> vk = Robolectric.buildActivity(VKServiceActivity.class, signIn).setup();
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.contains("client_id=" + caller.getResources().getInteger(R.integer.com_vk_sdk_AppId)));
        vk.get().onBackPressed();
        shadowOf(caller).receiveResult(signIn, shadowOf(vk.get()).getResultCode(), shadowOf(vk.get()).getResultIntent());
        vk.destroy();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
