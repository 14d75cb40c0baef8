/*
 * Robolectric tests of the question screen: answering a half and showing percents and sums in
 * Persian digits, moving on with counted login and stop dialogs and the ad banner, and retrying
 * after server failures. They also cover likes, the more-menu share cards and report dialog, and
 * login prompts. answer taps a half and waits for nextQuestion, and next presses nextBtn until
 * questionCount reaches a target. dlg polls a fragment tag until its view exists, and menu opens
 * the moreBtn popup and clicks a row of its ListView. A @Before step empties FileProvider's static
 * cache because share images are read back through FileProvider.
 */
package com.lorlatia.yathegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameplayTest extends GameTestBase {
    MainActivity a;

    // FileProvider keeps the first test's cache dir in a static; every Robolectric test has its own
    @Before
    public void clearFileProviderCache() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void answerTopShowsPercentsSumsAndShareResult() {
        a = startGame();
        answer(a.topHolder);
        // Answering the top half shows both percents and both sums, with grouping, all in Persian
        // digits, and puts agree on top and disagree below.
        assertEquals("۶۶٪", t(a.topPercentText));
        assertEquals("۳۳٪", t(a.bottomPercentText));
        assertEquals("۱,۳۲۱", t(a.topSum));
        assertEquals("۶۶۰", t(a.bottomSum));
        assertEquals(a.getString(R.string.agree), t(a.topSumDesc));
        assertEquals(a.getString(R.string.disagree), t(a.bottomSumDesc));
        // After the 600 ms idle in answer, the stat holder rests at translation 0, and the
        // answered question adds a third more-menu entry with id 3.
        assertEquals(0f, a.topStatHolder.getTranslationX(), 0);
        assertEquals(3, a.finalMenuList.get(2).getID());
        assertEquals(2, a.nextQuestion.getId());
    }

    @Test
    public void nextQuestionAndCountedDialogsAndBanner() {
        a = startGame();
        answer(a.topHolder);
        // Tapping a half again after answering moves on: the stat holder slides out to minus the
        // screen width and the menu drops back to two entries.
        a.bottomHolder.performClick();
        idle(600);
        assertEquals("بتوانی پرواز کنی", t(a.topQuestion));
        assertEquals(-a.screenWidth, a.topStatHolder.getTranslationX(), 0);
        assertEquals(2, a.finalMenuList.size());
        // With ads 0 no banner appears by question 5; with ads 1 it shows by question 10.
        ads("0");
        // Logged out, question 3 brings the login prompt and question 20 the stop dialog followed
        // by adDialog; rejecting both leaves the app running.
        next(3);
        assertEquals(a.getString(R.string.login_prompt_title), t(dlg("consentIconDialog", R.id.consentTitle)));
        dlg("consentIconDialog", R.id.consentReject).performClick();
        next(5);
        assertFalse(shown(a.adHolder));
        ads("1");
        next(10);
        assertTrue(shown(a.adHolder));
        next(20);
        assertEquals(a.getString(R.string.stop_title), t(dlg("consentIconDialog", R.id.consentTitle)));
        dlg("consentIconDialog", R.id.consentReject).performClick();
        dlg("adDialog", R.id.adClose).performClick();
        waitFor(() -> frag("adDialog") == null);
        assertFalse(a.isFinishing());
    }

    @Test
    public void refreshRetriesOnceServerIsBack() throws Exception {
        a = startGame();
        // With the server stopped, answering shows refreshBtn and no percent; the server is
        // restarted on the same port 8765 before refresh.
        server.stop();
        a.topHolder.performClick();
        waitFor(() -> shown(a.refreshBtn));
        assertEquals("", t(a.topPercentText));
        server = StandInServer.start(8765);
        a.refreshBtn.performClick();
        waitFor(() -> a.nextQuestion != null);
        assertFalse(shown(a.refreshBtn));
        assertEquals("۶۶٪", t(a.topPercentText));
    }

    // Rules: a choice tapped while a like is pending is ignored, so a later tap answers
    @Test
    public void likeThenDislikeTogglesIconAndFailureToasts() throws Exception {
        storeUser("ali", "tok-ali", "avatar1.png", "1");
        a = startGame();
        // The top tap comes while the like is pending and is dropped, so the icon becomes the
        // filled thumb and answer can still answer afterwards.
        a.likeBtn.performClick();
        a.topHolder.performClick();
        waitFor(() -> !a.requestLock);
        assertEquals(R.drawable.ic_thumb_up_white_24dp, shadowOf(a.likeBtn.getDrawable()).getCreatedFromResId());
        answer(a.topHolder);
        // A second like toggles back to the outline icon.
        a.likeBtn.performClick();
        waitFor(() -> !a.requestLock);
        assertEquals(R.drawable.outline_thumb_up_alt_white_24, shadowOf(a.likeBtn.getDrawable()).getCreatedFromResId());
        // With the server down, a like shows the error toast and leaves the like count at 0.
        server.stop();
        a.likeBtn.performClick();
        toast(R.string.error);
        assertEquals(0, a.currentQuestion.getLike());
    }

    @Test
    public void moreMenuSharesCardsAndSendsReport() throws Exception {
        a = startGame();
        // Menu position 1 shares a card before answering, without percents; position 2 after
        // answering shares one with percents and the top choice marked; position 0 opens the
        // report dialog.
        menu(1);
        chooser();
        assertFalse(shown(a.topSharePercentText));
        answer(a.topHolder);
        menu(2);
        chooser();
        assertTrue(shown(a.topSharePercentText) && shown(a.topShareSelect) && !shown(a.bottomShareSelect));
        menu(0);
        Spinner s = (Spinner) dlg("reportDialog", R.id.reportSpinner);
        // The spinner holds choose plus three reasons; sending with choose selected gives
        // report_choose.
        assertEquals(4, s.getCount());
        assertEquals(a.getString(R.string.choose), s.getItemAtPosition(0));
        dlg("reportDialog", R.id.reportSend).performClick();
        assertEquals(a.getString(R.string.report_choose), ShadowToast.getTextOfLatestToast());
        s.setSelection(2);
        ((EditText) dlg("reportDialog", R.id.reportDesc)).setText("تکراری");
        dlg("reportDialog", R.id.reportSend).performClick();
        toast(R.string.report_thanks);
        // The recorded report carries question 1, spinner position 2 and the typed description.
        assertEquals("[1|2|تکراری|]", server.reports().toString());
    }

    // Rules: choice 2 swaps the sums' sides and marks the bottom of the share card
    @Test
    public void bottomAnswerSwapsSidesAndMarksBottom() throws Exception {
        a = startGame();
        answer(a.bottomHolder);
        // Choosing the bottom swaps the order: 33% on top and 66% below, sums 660 and 1,321, and
        // disagree on top.
        assertEquals("۳۳٪ ۶۶٪ ۶۶۰ ۱,۳۲۱", t(a.topPercentText) + " " + t(a.bottomPercentText) + " " + t(a.topSum) + " " + t(a.bottomSum));
        assertEquals(a.getString(R.string.disagree), t(a.topSumDesc));
        assertEquals(a.getString(R.string.agree), t(a.bottomSumDesc));
        menu(2);
        chooser();
        assertTrue(shown(a.bottomShareSelect) && !shown(a.topShareSelect));
    }

    // Rules: a user gets no login prompt on the 3rd or 22nd; the stop dialog's accept closes the app
    @Test
    public void loggedInCountersAndStopAccept() throws Exception {
        storeUser("sara", "tok-sara", "", "1");
        a = startGame();
        next(3);
        assertNull(frag("consentIconDialog"));
        // Logged in, question 3 shows nothing and question 22 shows the stop dialog as the only
        // fragment; its accept finishes the activity.
        next(22);
        assertEquals(a.getString(R.string.stop_title), t(dlg("consentIconDialog", R.id.consentTitle)));
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        dlg("consentIconDialog", R.id.consentAccept).performClick();
        assertTrue(a.isFinishing());
    }

    // Rules: an error status on submit and an empty server show the refresh button; nothing is counted;
    // a reply that comes while the app is in the background leaves later requests free
    @Test
    public void errorStatusAndEndOfQuestionsRefresh() {
        a = startGame();
        // With no questions on the server, answering fails: refreshBtn shows, no percent appears
        // and the menu stays at two entries.
        server.clearQuestions();
        a.topHolder.performClick();
        waitFor(() -> shown(a.refreshBtn));
        assertEquals("", t(a.topPercentText));
        assertEquals(2, a.finalMenuList.size());
        // nextBtn on the empty server keeps refreshBtn and sets END_STATUS true.
        a.nextBtn.performClick();
        waitFor(() -> !a.requestLock);
        assertTrue(shown(a.refreshBtn));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("END_STATUS", false));
        server.addQuestion("الف", "ب");
        // A refresh while stopped gets its reply in the background; after resuming, the next
        // refresh still goes through and loads the added question as question 2.
        controller.pause().stop();
        a.refreshBtn.performClick();
        waitFor(() -> !a.requestLock);
        controller.start().resume();
        a.refreshBtn.performClick();
        waitFor(() -> !shown(a.refreshBtn));
        assertEquals("الف", t(a.topQuestion));
        assertEquals(2, a.questionCount);
    }

    // Rules: showtype 1 lists the reasons as radio buttons without "choose"; none checked → message
    @Test
    public void reportRadioListNeedsAReason() {
        // Show type 1 turns the reasons into three radio buttons and hides the spinner.
        server.setReportShowType(1);
        a = startGame();
        menu(0);
        RadioGroup g = (RadioGroup) dlg("reportDialog", R.id.reportRadio);
        assertEquals(3, g.getChildCount());
        assertFalse(shown(dlg("reportDialog", R.id.reportSpinner)));
        dlg("reportDialog", R.id.reportSend).performClick();
        assertEquals(a.getString(R.string.report_choose), ShadowToast.getTextOfLatestToast());
        // With no choose row, radio child 2 is sent as reason 3, while spinner position 2 was sent
        // as 2.
        g.getChildAt(2).performClick();
        dlg("reportDialog", R.id.reportSend).performClick();
        toast(R.string.report_thanks);
        assertEquals("[1|3||]", server.reports().toString());
    }

    // Rules: like logged out prompts; accept opens LoginActivity, or the no-internet dialog offline
    @Test
    public void likeLoggedOutPromptsLogin() {
        a = startGame();
        a.likeBtn.performClick();
        assertEquals(a.getString(R.string.login_like), t(dlg("consentIconDialog", R.id.consentDesc)));
        dlg("consentIconDialog", R.id.consentAccept).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Offline, accepting the same prompt shows no_internet instead of starting LoginActivity.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.likeBtn.performClick();
        dlg("consentIconDialog", R.id.consentAccept).performClick();
        assertEquals(a.getString(R.string.no_internet), t(dlg("consentIconDialog", R.id.consentTitle)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    void answer(View half) {
        // Waits for the reply that sets nextQuestion, then 600 ms for the result animation.
        half.performClick();
        waitFor(() -> a.nextQuestion != null);
        idle(600);
    }

    void next(int n) {
        // Presses nextBtn until questionCount reaches n, waiting for each increment; nothing
        // happens if it is already there.
        while (a.questionCount < n) {
            final int c = a.questionCount;
            a.nextBtn.performClick();
            waitFor(() -> a.questionCount > c);
        }
    }

    void menu(int position) {
        a.moreBtn.performClick();
        // The popup's content is the more-menu ListView; the item click passes a null view, and
        // the looper is idled so its dialog or chooser starts.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void chooser() throws Exception {
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/png", send.getAction() + " " + send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must decode as an image through the content resolver, which is why
        // FileProvider's cache is cleared for each test.
        assertNotNull(BitmapFactory.decodeStream(a.getContentResolver().openInputStream(uri)));
    }

    Fragment frag(String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    View dlg(String tag, int id) {
        // Polls because a dialog may be added only after a background reply, and its view exists
        // only once it is created.
        waitFor(() -> frag(tag) != null && frag(tag).getView() != null);
        return frag(tag).getView().findViewById(id);
    }

    void toast(int res) {
        // Polls until the latest toast equals that string resource.
        waitFor(() -> a.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    void ads(String value) {
        // Writes ads directly, which decides whether the banner shows on later questions.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("ads", value).commit();
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String t(View v) {
        return ((TextView) v).getText().toString();
    }
}
