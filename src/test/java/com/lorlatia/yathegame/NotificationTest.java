package com.lorlatia.yathegame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.lorlatia.methods.HttpPostRequest;
import com.lorlatia.methods.Methods;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends GameTestBase {
    Context app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Methods methods = new Methods();
    ActivityController<MainActivity> paused;

    @Test
    public void reminderEvery3DaysAt17OnlyWhenAwayAnd3DaysOn() throws Exception {
        startGame();
        ScheduledAlarm alarm = alarm(MainActivity.NotificationReceiver.class);
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(String.format("%tF 17:00:00", new Date()), String.format("%tF %<tT", alarm.triggerAtTime));
        send(alarm);
        assertEquals(0, shadowOf(nm).size());
        away();
        assertFalse(prefs.getBoolean("IS_FOREGROUND", true));
        send(alarm);
        Notification n = shadowOf(nm).getNotification(8008);
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertDrawn(n, R.string.notify_title, R.string.notify_desc);
        nm.cancelAll();
        send(alarm); // LAST_NOTIF_TIME saved: not again before 3 days
        assertEquals(0, shadowOf(nm).size());
        for (int hours : new int[] {-71, -73}) {
            nm.cancelAll();
            Calendar last = Calendar.getInstance();
            last.add(Calendar.HOUR, hours);
            prefs.edit().putString("LAST_NOTIF_TIME", methods.calendarToString(last, "MM/dd/yyyy HH:mm:ss a")).commit();
            send(alarm);
            assertEquals(hours == -73 ? 1 : 0, shadowOf(nm).size());
        }
        back();
        assertTrue(prefs.getBoolean("IS_FOREGROUND", false));
    }

    @Test
    public void newQuestionsNotifiedWhenAwayAfterTheEnd() throws Exception {
        server.clearQuestions();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> prefs.getBoolean("END_STATUS", false));
        ScheduledAlarm alarm = alarm(MainActivity.CheckReceiver.class);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        server.addQuestion("x", "y");
        send(alarm);
        assertEquals(0, shadowOf(nm).size());
        away();
        send(alarm);
        assertFalse(prefs.getBoolean("END_STATUS", true));
        assertDrawn(shadowOf(nm).getNotification(8008), R.string.new_title, R.string.new_desc);
        nm.cancelAll();
        send(alarm); // END_STATUS unset: nothing fetched
        assertEquals(0, shadowOf(nm).size());
    }

    // App to the background (the base then leaves it alone) and back
    void away() {
        paused = controller;
        controller = null;
        paused.pause().stop();
    }

    void back() {
        controller = paused;
        controller.restart().resume();
    }

    ScheduledAlarm alarm(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        throw new AssertionError(receiver + " not scheduled");
    }

    // Fires the alarm; waits out the requests started so far
    void send(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        boolean[] done = {false};
        new HttpPostRequest(null, result -> done[0] = true).execute(app.getString(R.string.domain), "");
        waitFor(() -> done[0]);
    }

    // The custom view: title and text drawn with the app's font
    void assertDrawn(Notification n, int title, int text) {
        View view = n.contentView.apply(app, null);
        for (int[] p : new int[][] {{R.id.notifTitle, title, R.color.darkText, 14}, {R.id.notifText, text, R.color.grayText, 13}})
            assertTrue(((BitmapDrawable) ((ImageView) view.findViewById(p[0])).getDrawable()).getBitmap().sameAs(
                    methods.getFontBitmap(app, app.getString(p[1]), ContextCompat.getColor(app, p[2]), p[3], "iranyekanregular.ttf")));
    }
}
