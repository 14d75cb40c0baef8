package com.lorlatia.yathegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTestBase {

    @Test
    public void startShowsFirstQuestionInBothHalves() {
        MainActivity activity = startGame();
        assertEquals("همیشه تابستان باشد", activity.topQuestion.getText().toString());
        assertEquals("همیشه زمستان باشد", activity.bottomQuestion.getText().toString());
        assertEquals("همیشه تابستان باشد", activity.topShareQuestion.getText().toString());
        assertTrue(shown(activity.adHolder));
        assertEquals(activity.firstPanelItems.size(), activity.mDrawerList.getAdapter().getItemCount());
    }
}
