package com.torromex.rupee;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.controller.receivers.AlarmReceiver;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.city.Building;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local notifications: the building alarm set when the game goes to the background, and its cancelling on return. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Instrumentation host = new Instrumentation();

    @Test
    public void aBuildingThatFinishesInTheBackgroundPostsItsNotificationAndComingBackCancelsIt() throws Exception {
        GameDriver game = GameDriver.launch(null);
        MainActivity main = game.runUntil(MainActivity.class, 120);
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // no upgrade under way: no alarm
        toBackground(main);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        backToGame(main);

        // upgrades under way: the alarm for AlarmReceiver at the finish of the first to end
        upgradeUnderWay(1, 45_000);
        Building building = upgradeUnderWay(0, 30_000);
        long before = System.currentTimeMillis();
        toBackground(main);
        long after = System.currentTimeMillis();
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertTrue(scheduled.get(0).triggerAtTime >= before + 30_000 && scheduled.get(0).triggerAtTime <= after + 30_000);
        assertTrue(shadowOf(scheduled.get(0).operation).isBroadcast());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
        // back before it finishes: cancelled
        backToGame(main);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // it finishes while the game is in the background: at its time the alarm posts the notification
        toBackground(main);
        game.run(31);
        assertFalse(building.isUpgrading());
        assertNull(notifications.getNotification(2));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        game.run(0.1);
        Notification notification = notifications.getNotification(2);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.notification_building_done, building.getName(app)),
                shadowOf(notification).getContentText().toString());
        assertEquals(app.getString(R.string.notification_building_done_k), shadowOf(notification).getContentTitle().toString());
        // and coming back takes it away
        backToGame(main);
        assertNull(notifications.getNotification(2));
    }

    /** Puts a building's upgrade under way with the given milliseconds to go, as a saved game holds it. */
    private static Building upgradeUnderWay(int index, long millis) throws Exception {
        List<Building> buildings = Manager.getGameState().getBuildings();
        Building building = Building.newFromDictionary(buildings.get(index).toDictionary()
                .put("is_upgrading", true).put("time_to_upgrade", millis));
        buildings.set(index, building);
        return building;
    }

    private void toBackground(MainActivity main) {
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
    }

    private void backToGame(MainActivity main) {
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        host.callActivityOnResume(main);
    }
}
