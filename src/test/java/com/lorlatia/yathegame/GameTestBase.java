/*
 * Shared lifecycle for the test classes: before each test a StandInServer listens on port 8765 and
 * FIRST_LAUNCH is set false. After each test, the activity held in controller, if any, is
 * destroyed and the server stopped. startGame runs MainActivity through setup and waits until its
 * first question has arrived, so storeUser and server changes must come before it to affect
 * start-up.
 */
package com.lorlatia.yathegame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.lorlatia.yathegame.Database.DataBaseHelper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

// Starts the stand-in server and the app as its host does, and waits on the app's background requests.
public abstract class GameTestBase {
    StandInServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(8765);
        // False keeps the first-launch help dialog from appearing; DrawerTest removes the key to
        // test that dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("FIRST_LAUNCH", false).commit();
    }

    @After
    public void stopAll() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    MainActivity startGame() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.currentQuestion != null;
            }
        });
        return activity;
    }

    // Keeps a user in the database as LoginActivity does
    void storeUser(String name, String token, String avatar, String valid) throws Exception {
        new DataBaseHelper(RuntimeEnvironment.getApplication()).insertUser(new Classes().new User(name, name + "@example.com", token, avatar));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("EMAIL_VALID", valid).commit();
    }

    static void waitFor(Callable<Boolean> condition) {
        // Polls for up to 10 seconds, running main-looper work between 10 ms sleeps so replies
        // posted from background threads are handled.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // A timeout's AssertionError is not an Exception, so it escapes unwrapped; exceptions
            // thrown by the condition are rethrown as RuntimeException.
            throw new RuntimeException(e);
        }
        // A final idle runs work posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
