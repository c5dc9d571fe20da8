package com.torromex.rupee;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.controller.firebase.ClickerFirebaseInstanceIDService;
import com.torromex.rupee.controller.gcm.IDListenerService;
import com.torromex.rupee.controller.gcm.RegistrationIntentService;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push tokens: from Firebase and from GCM registration to the game's state and the game server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aPushTokenReachesTheServerAlsoWhenItCameBeforeTheGame() throws Exception {
        // a token from Firebase before the game has started waits in the preferences (no looper idles first: the
        // Application's config load, which starts the game, is still on its way to the main thread)
        Robolectric.buildService(ClickerFirebaseInstanceIDService.class).get().onNewToken("fcm-token");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("need_sent_token_to_server", false));

        GameDriver game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);
        game.run(2);
        assertEquals("fcm-token", Manager.getGeneralState().getPushToken());
        assertEquals("fcm-token", serverPushToken());

        // a token refresh of GCM registers again, and the new token goes straight on
        Robolectric.buildService(IDListenerService.class).create().get().onTokenRefresh();
        Intent registration;
        do {
            // past the services the analytics SDK starts
            registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (registration.getComponent() == null
                || !RegistrationIntentService.class.getName().equals(registration.getComponent().getClassName()));
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        for (int i = 0; i < 100 && Manager.getGeneralState().getPushToken().equals("fcm-token"); i++) {
            game.run(0.1);
        }
        String gcmToken = Manager.getGeneralState().getPushToken();
        game.run(2);
        assertNotEquals("fcm-token", gcmToken);
        assertEquals(gcmToken, serverPushToken());
    }

    /** The push token the stand-in game server holds for the player. */
    @SuppressWarnings("unchecked")
    private static String serverPushToken() throws Exception {
        Field players = StandInServer.class.getDeclaredField("players");
        players.setAccessible(true);
        synchronized (StandInServer.class) {
            Map<String, Map<String, String>> all = (Map<String, Map<String, String>>) players.get(null);
            return all.get(Manager.getGeneralState().getPlayerId()).get("push_token");
        }
    }
}
