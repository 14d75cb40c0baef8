/*
 * Robolectric tests of MainActivity's account features, run against the StandInServer that
 * GameTestBase starts: the drawer, login through LoginActivity, the grey header for an unvalidated
 * email, paid status with its Persian end date and expiry dialog, logout, the check run when the
 * network returns, and CalendarTool's Persian dates. A user comes either from signIn, which drives
 * the drawer's login item and LoginActivity, or from storeUser before startGame. Drawer rows are
 * read through item and title. These scroll the list and run frames with settle before looking up
 * a view holder, so drawer assertions depend on settle having moved the drawer first.
 */
package com.lorlatia.yathegame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.icu.text.SimpleDateFormat;
import android.icu.util.ULocale;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.lorlatia.yathegame.Database.DataBaseHelper;
import com.spournasseh.calendartool.CalendarTool;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends GameTestBase {

    @Test
    public void drawerOpensClosesAndTapRunsItem() {
        MainActivity a = startGame();
        // With no user, position 1 carries the title from firstPanelItems; logged-in tests compare
        // against mainPanelItems or proPanelItems instead.
        assertEquals(a.firstPanelItems.get(1).getTitle(), title(a, 1));
        a.menuBtn.performClick();
        settle(a);
        assertTrue(open(a));
        a.menuBtn.performClick();
        settle(a);
        assertFalse(open(a));
        // Reopens the drawer so that tapping item 4 can be shown to close it and to add the
        // fragment tagged helpDialog.
        a.menuBtn.performClick();
        settle(a);
        item(a, 4).performClick();
        settle(a);
        assertFalse(open(a));
        assertNotNull(dialog(a, "helpDialog"));
    }

    @Test
    public void loginStoresUserAndFillsDrawer() throws Exception {
        final MainActivity a = startGame();
        LoginActivity l = signIn(a, "ali", "ali123");
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        // Login writes the token from the server's reply to the database, and the user name,
        // password and EMAIL_VALID flag to preferences; the three preferences are checked as one
        // joined string.
        assertEquals("tok-ali", new DataBaseHelper(a).getUser().getUsertoken());
        assertEquals("ali ali123 1", pref("USERNAME") + " " + pref("PASSWORD") + " " + pref("EMAIL_VALID"));
        assertTrue(shown(a.profileLoggedInHolder));
        assertEquals("علی رضایی", a.profileUsername.getText().toString());
        assertEquals("ali@example.com", a.profileEmail.getText().toString());
        // Logged in with a validated email, the drawer switches to mainPanelItems.
        assertEquals(a.mainPanelItems.get(1).getTitle(), title(a, 1));
        // The avatar and the price arrive after the login result, so both are polled; the image
        // check waits for a drawable 48 pixels wide, not just any drawable.
        waitFor(() -> a.profileImage.getDrawable() != null && a.profileImage.getDrawable().getIntrinsicWidth() == 48);
        waitFor(() -> "50000".equals(pref("price")));
    }

    // Rules: a password with & and + logs in, and logs in again at start while the email is not validated
    @Test
    public void unvalidatedUserGetsGreyHeaderAndValidationDialog() throws Exception {
        final MainActivity a = startGame();
        signIn(a, "reza", "reza&123+");
        // An unvalidated user gets the grayText header, the not_validated label and the default
        // avatar; the validation dialog is added later, so it is polled.
        assertEquals(ContextCompat.getColor(a, R.color.grayText), ((ColorDrawable) a.profileLoggedInHolder.getBackground()).getColor());
        assertTrue(shown(a.profileValidated));
        assertEquals(a.getString(R.string.not_validated), a.profileValidated.getText().toString());
        assertEquals(R.drawable.defaultavatar, shadowOf(a.profileImage.getDrawable()).getCreatedFromResId());
        waitFor(() -> dialog(a, "consentIconDialog") != null);
        assertEquals(a.getString(R.string.validate_email), text(dialog(a, "consentIconDialog"), R.id.consentTitle));
    }

    @Test
    public void loginErrorPaths() throws Exception {
        // LoginActivity is built on its own, without MainActivity, so only its toasts, its
        // finishing state and the database are checked.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String fill = l.getString(R.string.fill_fields);
        // Each row is username, password and expected toast: an empty field gives fill_fields, a
        // wrong password shows the server's message, and the last row runs with the server stopped
        // so the generic error toast appears.
        String[][] cases = {{"ali", "", fill}, {"", "ali123", fill}, {"ali", "wrong", "نام کاربری یا رمز عبور اشتباه است"},
                {"ali", "ali123", l.getString(R.string.error)}};
        for (String[] c : cases) {
            // Comparing references picks out the fourth row, the only one sent to a stopped
            // server.
            if (c == cases[3]) server.stop();
            // Resetting makes waitFor wait for this click's toast rather than match the previous
            // one.
            ShadowToast.reset();
            l.usernameInput.setText(c[0]);
            l.passwordInput.setText(c[1]);
            l.loginBtn.performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // Restarts the server on the port parsed from R.string.domain, so the field holds a
        // running server when stopAll stops it.
        server = StandInServer.start(Uri.parse(l.getString(R.string.domain)).getPort());
        // None of the four attempts finishes LoginActivity or stores a user.
        assertFalse(l.isFinishing());
        assertNull(new DataBaseHelper(l).getUser());
    }

    @Test
    public void paidUserGetsProItemsEndDateAndExpireDialog() throws Exception {
        // The end is five days ahead at 23:59:59; markPaid runs before startGame so the paid state
        // is in place when the activity starts.
        Calendar until = daysAhead(5);
        server.markPaid("tok-ali", until.getTime());
        storeUser("ali", "tok-ali", "avatar1.png", "1");
        final MainActivity a = startGame();
        waitFor(() -> shown(a.profileValidated));
        assertEquals(a.proPanelItems.get(1).getTitle(), title(a, 1));
        // The expected end date is the same instant formatted as yyyy/MM/dd in ICU's Persian
        // calendar, placed into extend_until for comparison with the drawer label.
        String date = new SimpleDateFormat("yyyy/MM/dd", new ULocale("fa_IR@calendar=persian")).format(until.getTime());
        assertEquals(a.getString(R.string.extend_until, date), a.profileValidated.getText().toString());
        // A paid user starts with the ad holder hidden; an ads broadcast with value 1 shows it
        // again after a second of main-looper time.
        assertFalse(shown(a.adHolder));
        a.sendBroadcast(new Intent("ads").putExtra("ads", "1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(a.adHolder));
        // Five remaining days appear as the Persian digit ۵ inside expire_desc.
        assertEquals(a.getString(R.string.expire_desc, "۵"), text(dialog(a, "expireDialog"), R.id.messageText));
    }

    @Test
    public void expireDialogOnlyWithinSevenDays() throws Exception {
        storeUser("ali", "tok-ali", "avatar1.png", "1");
        // 8 days out gives no expireDialog, while 7 and 0 each give one showing that day count, so
        // the dialog starts at seven days.
        for (final int d : new int[] {8, 7, 0}) {
            server.markPaid("tok-ali", daysAhead(d).getTime());
            final MainActivity a = startGame();
            waitFor(() -> shown(a.profileValidated));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Fragment f = dialog(a, "expireDialog");
            // Adding d to the Persian zero gives its Persian digit, e.g. 7 becomes ۷ and 0 stays
            // ۰.
            if (d == 8) assertNull(f);
            else assertEquals(a.getString(R.string.expire_desc, String.valueOf((char) ('۰' + d))), text(f, R.id.messageText));
            // startGame replaces controller each round, so each activity is destroyed before the
            // next one starts.
            controller.pause().stop().destroy();
        }
        // Nulling controller keeps stopAll from destroying the last activity a second time.
        controller = null;
    }

    @Test
    public void unknownTokenIsLoggedOut() throws Exception {
        // A token the server does not know, with no avatar.
        storeUser("ghost", "tok-ghost", "", "1");
        final MainActivity a = startGame();
        // Each poll also advances the main looper by 100 ms so delayed work runs; the user must
        // then be gone from memory and from the database, and the drawer must fall back to
        // firstPanelItems.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return a.applicationData.user == null;
        });
        assertNull(new DataBaseHelper(a).getUser());
        assertEquals(a.firstPanelItems.get(1).getTitle(), title(a, 1));
    }

    @Test
    public void drawerLogoutClearsUserAndPromptsLogin() throws Exception {
        storeUser("sara", "tok-sara", "", "1");
        final MainActivity a = startGame();
        // Waiting for price lets start-up requests finish before logout, whose cleanup resets
        // price to an empty string.
        waitFor(() -> "50000".equals(pref("price")));
        a.menuBtn.performClick();
        settle(a);
        // Position 5 is the logout item; accepting its confirmation logs out, and the login prompt
        // that follows reuses the consentIconDialog tag.
        item(a, 5).performClick();
        dialog(a, "consentIconDialog").getView().findViewById(R.id.consentAccept).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(a.getString(R.string.login_prompt_desc), text(dialog(a, "consentIconDialog"), R.id.consentDesc));
        assertNull(new DataBaseHelper(a).getUser());
        // Logout empties ud, sets ads back to 1 and clears price, leaving the drawer closed and
        // showing firstPanelItems.
        assertEquals("", a.applicationData.ud);
        assertEquals("1", pref("ads"));
        assertEquals("", pref("price"));
        assertFalse(shown(a.profileLoggedInHolder));
        assertEquals(a.firstPanelItems.get(1).getTitle(), title(a, 1));
        assertFalse(open(a));
    }

    @Test
    public void networkReturnRunsGoldCheck() throws Exception {
        storeUser("sara", "tok-sara", "", "1");
        final MainActivity a = startGame();
        waitFor(() -> "50000".equals(pref("price")));
        // Before paying, sara sees mainPanelItems and the ad holder.
        assertEquals(a.mainPanelItems.get(1).getTitle(), title(a, 1));
        assertTrue(shown(a.adHolder));
        // Marking paid after start means only a later check can notice it.
        server.markPaid("tok-sara", daysAhead(30).getTime());
        // A connected Wi-Fi NetworkInfo, sent as CONNECTIVITY_ACTION in the form the system uses
        // on reconnecting.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Intent net = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        a.sendBroadcast(net);
        // After the first broadcast and a full answer round trip, ads is still 1; only the second
        // broadcast leads to ads 0, proPanelItems and a hidden ad holder.
        a.topHolder.performClick();
        waitFor(() -> a.topPercentText.length() > 0);
        assertEquals("1", pref("ads"));
        a.sendBroadcast(net);
        waitFor(() -> "0".equals(pref("ads")));
        assertEquals(a.proPanelItems.get(1).getTitle(), title(a, 1));
        assertFalse(shown(a.adHolder));
    }

    @Test
    public void iranianDatesAcrossYearEndsAndLeapYears() {
        // Each case is a Gregorian year-month-day followed by the expected Persian date, split on
        // a dash or a space into four parts. The cases cover both sides of Nowruz in 1403, a leap
        // year whose Esfand has 30 days (2025-3-20 is 1403/12/30), and in 1402, whose Esfand ends
        // on day 29.
        String[] cases = {"2024-3-19 1402/12/29", "2024-3-20 1403/01/01", "2025-3-20 1403/12/30", "2025-3-21 1404/01/01",
                "2024-12-31 1403/10/11", "2025-1-1 1403/10/12", "2024-2-29 1402/12/10", "2024-9-22 1403/07/01"};
        CalendarTool t = new CalendarTool();
        for (String c : cases) {
            String[] g = c.split("[- ]");
            t.setGregorianDate(Integer.parseInt(g[0]), Integer.parseInt(g[1]), Integer.parseInt(g[2]));
            // The whole case string is the failure message, so a mismatch names its input.
            assertEquals(c, g[3], t.getIranianStringShort());
        }
        // From 1403/12/29 to 1404/1/1 passes through 1403/12/30, so the first date minus the
        // second is 2; with the earlier date first, as on the next line, the result is negative.
        assertEquals(2, t.dateDifferenceInDays("1404/1/1", "1403/12/29"));
        assertEquals(-1, t.dateDifferenceInDays("1402/12/29", "1403/1/1"));
    }

    // Logs in through the drawer's login item and LoginActivity, then hands the result back as the system does.
    private LoginActivity signIn(MainActivity a, String user, String password) {
        a.menuBtn.performClick();
        settle(a);
        item(a, 0).performClick();
        // MainActivity started LoginActivity for a result; reusing that intent lets receiveResult
        // match the result to the same request.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        final LoginActivity l = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        l.usernameInput.setText(user);
        l.passwordInput.setText(password);
        l.loginBtn.performClick();
        // The login request completes asynchronously, so the test polls until LoginActivity
        // finishes with logged_in set.
        waitFor(l::isFinishing);
        assertTrue(shadowOf(l).getResultIntent().getBooleanExtra("logged_in", false));
        shadowOf(a).receiveResult(started, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        return l;
    }

    // Runs frames: the drawer slides on computeScroll, which Robolectric's drawing-free frames skip.
    private static void settle(MainActivity a) {
        // 40 rounds of 16 ms move the clock about 640 ms, with computeScroll called after each
        // round so the slide advances.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.mDrawerLayout.computeScroll();
        }
    }

    private static boolean open(MainActivity a) {
        return a.mDrawerLayout.isDrawerOpen(a.mDrawerHolder);
    }

    private static View item(MainActivity a, int position) {
        // Scrolling first binds the row; findViewHolderForAdapterPosition returns null for a
        // position that has no bound view.
        a.mDrawerList.scrollToPosition(position);
        settle(a);
        return a.mDrawerList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(MainActivity a, int position) {
        return ((TextView) item(a, position).findViewById(R.id.panelTitle)).getText().toString();
    }

    private static Fragment dialog(MainActivity a, String tag) {
        // Idling first lets pending fragment transactions commit before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static String pref(String key) {
        // Returns null for a missing key, so a cleared key and an empty string are told apart.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    private static Calendar daysAhead(int days) {
        // Sets the time to 23:59:59 on the target day; e.g. daysAhead(5) called at noon gives five
        // days later at 23:59:59.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c;
    }
}
