package com.velmevel.kmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrumPadsTest {

  /** J1: the start restores tempo and beat, keeps the screen on, joins editor and player, slides the menu in. */
  @Test
  public void startRestoresPreferencesAndSlidesMenuIn() throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("DrumPads", Context.MODE_PRIVATE).edit()
        .putFloat("BPM", 95).putString("NAMEBEAT", "Dark Ballad").commit();
    AppDriver app = new AppDriver();
    assertEquals(95f, app.drums()._bpm, 0);
    assertEquals(95f, app.activity.bpmView()._bpm, 0);
    assertEquals("Dark Ballad", app.drums()._beatList.getSelection());
    assertEquals("Dark Ballad", app.pads().getBeat().getName());
    assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertSame(app.drums().getPlayer(), app.pads().player());
    app.menuShown();
    assertTrue(app.activity.getSlidingMenu().isMenuShowing());
    assertEquals(app.pads().getWidth(), (int) ((android.view.View) app.pads().getParent()).getTranslationX());
  }

  @Test
  public void startWithoutPreferencesTakes130Bpm() {
    AppDriver app = new AppDriver();
    assertEquals(130f, app.drums()._bpm, 0);
    assertEquals(130f, app.activity.bpmView()._bpm, 0);
    assertFalse(app.pads().isChanged());
  }
}
