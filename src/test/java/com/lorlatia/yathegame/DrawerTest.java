/*
 * Robolectric tests of MainActivity's drawer actions: removing ads and extending through the
 * payment web page, the email, price and network checks before those, login prompts when logged
 * out, adding a question, sharing, help, the other-apps fragments and leaving by back presses. tap
 * finds an item by its PanelItem id in firstPanelItems or mainPanelItems, chosen by whether
 * applicationData.ud is empty, and clicks its view holder without opening the drawer. frag, text
 * and press idle the main looper before a tag lookup. pref returns a Callable that waitFor polls
 * against the prefs field.
 */
package com.lorlatia.yathegame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.*;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends GameTestBase {
    MainActivity a;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void removeAdsOpensPaymentPageStillUnpaid() throws Exception {
        storeUser("ali", "tok-ali", "avatar1.png", "1");
        a = startGame();
        // The price must be loaded first, since the preRegisterDialog text shows it.
        waitFor(pref("price", "50000"));
        tap(6);
        assertEquals("هزینه: ۵۰۰۰۰ تومان", text("preRegisterDialog", R.id.messageText));
        press("preRegisterDialog", R.id.messageBtn);
        press("registerDialog", R.id.messageBtn);
        // The browser intent carries act=register and the user's token as ud.
        assertPayment("act=register&ud=tok-ali");
        // Clearing ads lets the wait below see the check made on return set it to 1 again.
        prefs.edit().putString("ads", "").commit();
        controller.pause().stop().restart().resume(); // back from the browser
        waitFor(pref("ads", "1"));
    }

    @Test
    public void expireDialogExtendsThroughPaymentPage() throws Exception {
        // Three days of paid time, in milliseconds, so the expiry dialog opens at start.
        server.markPaid("tok-ali", new Date(System.currentTimeMillis() + 3 * 86400000L));
        storeUser("ali", "tok-ali", "avatar1.png", "1");
        a = startGame();
        waitFor(pref("ads", "0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The message starts with the Persian digit ۳ for the three days left.
        assertTrue(text("expireDialog", R.id.messageText).startsWith("۳ روز"));
        press("expireDialog", R.id.messageBtn);
        String[] until = a.profileValidated.getText().toString().split(" "); // end date as the drawer shows it
        // The extension dialog shows the price and, on its second line, the same end date that
        // ends the drawer label.
        assertEquals("هزینه: ۵۰۰۰۰ تومان\nپایان زمان فعلی: " + until[until.length - 1], text("preExtendDialog", R.id.messageText));
        press("preExtendDialog", R.id.messageBtn);
        press("extendDialog", R.id.messageBtn);
        assertPayment("act=extend&type=0&ud=tok-ali");
    }

    @Test
    public void removeAdsChecksEmailPriceAndNetwork() throws Exception {
        // EMAIL_VALID 4 is not 1, so the first tap asks for email validation.
        storeUser("reza", "tok-reza", "", "4");
        a = startGame();
        waitFor(pref("price", "50000"));
        tap(6);
        assertEquals(a.getString(R.string.validate_email), text("consentIconDialog", R.id.consentTitle));
        // With the email marked valid, a price of 0 makes the tap show the error toast.
        prefs.edit().putString("EMAIL_VALID", "1").putString("price", "0").commit();
        tap(6);
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // offline: retry asks the server again (price back)
        for (int[] c : new int[][] {{6, R.string.no_net_register}, {7, R.string.no_net_extend}}) {
            // Each pair is a drawer id and its offline message, 6 for register and 7 for extend;
            // MainMenuClick is called directly with the id.
            shadowOf(cm).setActiveNetworkInfo(null);
            prefs.edit().putString("price", "0").commit();
            a.MainMenuClick(c[0]);
            assertEquals(a.getString(c[1]), text("consentIconDialog", R.id.consentDesc));
            // The network is restored before accept, so the retry reaches the server.
            shadowOf(cm).setActiveNetworkInfo(net);
            press("consentIconDialog", R.id.consentAccept);
            String next = c[0] == 6 ? "preRegisterDialog" : "preExtendDialog";
            // Polled because the pre-dialog appears only after the price reply.
            waitFor(() -> frag(next) != null);
        }
    }

    @Test
    public void loggedOutAddOrRemoveAdsAsksLogin() {
        a = startGame();
        // Id 1 adds a question and id 6 removes ads; logged out, each shows a consent dialog
        // asking for login, with its own text.
        for (int id : new int[] {1, 6}) {
            tap(id);
            assertEquals(a.getString(id == 1 ? R.string.login_add : R.string.login_register_desc1), text("consentIconDialog", R.id.consentDesc));
        }
    }

    @Test
    public void addedQuestionIsServedLater() throws Exception {
        // The server keeps a single question, so the one served after it is the question added
        // through the dialog.
        server.clearQuestions();
        server.addQuestion("الف", "ب");
        storeUser("ali", "tok-ali", "avatar1.png", "1");
        a = startGame();
        tap(1);
        // Adding a question shows the terms dialog first.
        press("termsDialog", R.id.messageBtn);
        View add = frag("addQuestionDialog").getView();
        ((TextView) add.findViewById(R.id.addChoice1)).setText("چای");
        // Only the first choice is filled, so send shows fill_fields; the second try fills both.
        add.findViewById(R.id.addSend).performClick();
        assertEquals(a.getString(R.string.fill_fields), ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.addChoice2)).setText("قهوه");
        add.findViewById(R.id.addSend).performClick();
        // A successful send closes the dialog and shows the thank-you consent dialog.
        waitFor(() -> frag("addQuestionDialog") == null);
        assertEquals(a.getString(R.string.thank_title), text("consentIconDialog", R.id.consentTitle));
        a.topHolder.performClick();
        // Answering fetches the next question, whose text appears once nextBtn is pressed.
        waitFor(() -> a.nextQuestion != null);
        a.nextBtn.performClick();
        assertEquals("چای", a.topQuestion.getText().toString());
    }

    @Test
    public void shareAppSendsStoreLink() {
        a = startGame();
        // Id 10 shares: a toast plus a chooser wrapping a send intent with the store link.
        tap(10);
        assertEquals(a.getString(R.string.share_friends), ShadowToast.getTextOfLatestToast());
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.lorlatia.yathegame", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpOnFirstLaunchDrawerAndMiddle() {
        // Removing FIRST_LAUNCH undoes the base setup's false value, so help opens at start and
        // its button stores false.
        prefs.edit().remove("FIRST_LAUNCH").commit();
        a = startGame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        press("helpDialog", R.id.messageBtn);
        assertNull(frag("helpDialog"));
        assertFalse(prefs.getBoolean("FIRST_LAUNCH", true));
        // Help also opens from drawer id 3 and from middleHolder, the latter with the FullDialog
        // theme.
        tap(3);
        press("helpDialog", R.id.messageBtn);
        a.middleHolder.performClick();
        assertEquals(R.style.FullDialog, ((DialogFragment) frag("helpDialog")).getTheme());
    }

    @Test
    public void otherAppsListsCategoriesAppsAndClearsDot() {
        a = startGame();
        // The three categories and the menuIcon dot load in the background; the dot is hidden
        // again after the list has been visited.
        waitFor(() -> a.appCategories.size() == 3 && shown(a.menuIcon));
        tap(13);
        // Id 13 shows the other-apps fragment container; rows are clicked by their visible text.
        assertTrue(shown(a.findViewById(R.id.fragmentContainer)));
        View home = frag("appHomeFragment").getView();
        click(home, "ابزار");
        View list = frag("appListFragment").getView();
        waitFor(() -> find(list, "تقویم") != null);
        // The list holds only the chosen category's apps.
        assertNull(find(list, "جدول کلمات"));
        click(list, "بازگشت");
        assertTrue(frag("appHomeFragment").isVisible());
        click(home, "بازگشت");
        assertFalse(shown(a.findViewById(R.id.fragmentContainer)));
        waitFor(() -> !shown(a.menuIcon));
    }

    @Test
    public void backClosesFragmentThenExitsOnSecondPressIn5s() {
        a = startGame();
        tap(13);
        // The first back press closes the fragment container and the next shows the exit toast.
        // That toast opens a five-second window, so a press after it just shows the toast again,
        // and only a second press within the window finishes.
        a.onBackPressed();
        assertFalse(shown(a.findViewById(R.id.fragmentContainer)));
        a.onBackPressed();
        assertEquals(a.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // Taps the drawer item with this id
    void tap(int id) {
        List<Classes.PanelItem> items = a.applicationData.ud.isEmpty() ? a.firstPanelItems : a.mainPanelItems;
        // An empty ud means no user and the logged-out list; the id must be in the list, or get
        // throws IndexOutOfBoundsException.
        int i = 0;
        while (items.get(i).getId() != id) i++;
        click(a.mDrawerList.findViewHolderForAdapterPosition(i).itemView, null);
    }

    Fragment frag(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    String text(String tag, int id) {
        return ((TextView) frag(tag).getView().findViewById(id)).getText().toString();
    }

    void press(String tag, int id) {
        click(frag(tag).getView().findViewById(id), null);
    }

    void assertPayment(String query) {
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // Checked as a prefix, so parameters after the query are allowed.
        assertTrue(pay.getDataString().startsWith(a.getString(R.string.register_domain) + "app_upload/applications/appintro/payment.aspx?" + query));
    }

    Callable<Boolean> pref(String key, String value) {
        // Missing keys read as an empty string, which never equals the non-empty values polled
        // for.
        return () -> value.equals(prefs.getString(key, ""));
    }

    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, and
        // the first match is used.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * A null text clicks root itself; idling afterwards commits any fragment the click adds.
     */
    static void click(View root, String text) {
        (text == null ? root : find(root, text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
