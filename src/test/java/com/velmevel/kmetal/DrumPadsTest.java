package com.velmevel.kmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrumPadsTest {

  /** The start restores tempo and beat, keeps the screen on, joins editor and player, slides the menu in. */
  @Test
  public void startRestoresPreferencesAndSlidesMenuIn() throws Exception {
    // Written before the activity starts, so onCreate reads them.
    RuntimeEnvironment.getApplication().getSharedPreferences("DrumPads", Context.MODE_PRIVATE).edit()
        .putFloat("BPM", 95).putString("NAMEBEAT", "Dark Ballad").commit();
    AppDriver app = new AppDriver();
    // The drum panel and the BPM strip both take the stored tempo.
    assertEquals(95f, app.drums()._bpm, 0);
    assertEquals(95f, app.activity.bpmView()._bpm, 0);
    assertEquals("Dark Ballad", app.drums()._beatList.getSelection());
    assertEquals("Dark Ballad", app.pads().getBeat().getName());
    assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // The pad editor and the drum panel share one Player.
    assertSame(app.drums().getPlayer(), app.pads().player());
    app.menuShown();
    assertTrue(app.activity.getSlidingMenu().isMenuShowing());
    // While the menu shows, the content is shifted by its own width.
    assertEquals(app.pads().getWidth(), (int) ((View) app.pads().getParent()).getTranslationX());
  }

  @Test
  public void startWithoutPreferencesTakes130Bpm() {
    AppDriver app = new AppDriver();
    assertEquals(130f, app.drums()._bpm, 0);
    assertEquals(130f, app.activity.bpmView()._bpm, 0);
    // Nothing has been edited yet.
    assertFalse(app.pads().isChanged());
    app.controller.pause().stop().destroy(); // cancels the start timer, which would slide the menu in a later test
  }

  /** Copy enables Paste; Insert, Paste, Clone and Delete bar (asked first, the last bar stays); refused while playing. */
  @Test
  public void barCommandsEditTheBarsUnlessPlaying() throws Exception {
    AppDriver app = new AppDriver().contentShown();
    RoboMenu menu = new RoboMenu(app.activity);
    app.activity.onCreateOptionsMenu(menu);
    app.activity.onPrepareOptionsMenu(menu);
    // Paste stays off until something is copied.
    assertFalse(menu.findItem(R.id.menu_paste).isEnabled());
    Player.EditLoop beat = app.pads().getBeat();
    // The default beat: an intro and two bars.
    assertEquals(3, beat.getTaktsCount());
    app.menu(R.id.menu_copy); // the intro, bar 0
    assertTrue(menu.findItem(R.id.menu_paste).isEnabled());
    app.menu(R.id.menu_insertbar);
    assertEquals(4, beat.getTaktsCount());
    // The inserted bar sits at index 1 and is empty.
    assertEquals(0, beat.getTakt(1).getSampleValue(0, 2));
    app.menu(R.id.menu_paste);
    assertEquals(1, beat.getTakt(1).getSampleValue(0, 2)); // the intro's snare
    app.menu(R.id.menu_clonebar);
    assertEquals(5, beat.getTaktsCount());
    // The clone goes right after the bar it copies.
    assertEquals(1, beat.getTakt(2).getSampleValue(0, 2));
    assertTrue(app.pads().isChanged());

    app.activity.startPlay(true);
    // Each command is refused with a toast while playing; the bar count stays 5.
    for (int item : new int[] {R.id.menu_copy, R.id.menu_paste, R.id.menu_clonebar, R.id.menu_insertbar, R.id.menu_deletebar}) {
      ShadowToast.reset();
      app.menu(item);
      assertEquals("Stop the beat to edit it.", ShadowToast.getTextOfLatestToast());
    }
    assertEquals(5, beat.getTaktsCount());
    app.activity.stopPlay();

    // The first Delete bar only asks; nothing goes until OK.
    app.menu(R.id.menu_deletebar);
    assertEquals(5, beat.getTaktsCount());
    // Four confirmations take 5 bars to 1. The last ask is then refused.
    for (int i = 0; i < 4; i++) {
      AppDriver.confirm();
      app.menu(R.id.menu_deletebar);
    }
    assertEquals(1, beat.getTaktsCount());
    assertEquals("Last bar can not be deleted", ShadowToast.getTextOfLatestToast());
  }

  /** Back closes the open menu; with unsaved edits it asks to save, and OK opens the Save dialog. */
  @Test
  public void backClosesMenuThenAsksToSaveEdits() throws Exception {
    AppDriver app = new AppDriver().menuShown();
    // The first Back closes the menu and leaves the activity running.
    back(app);
    AppDriver.advance(500);
    assertFalse(app.activity.getSlidingMenu().isMenuShowing());
    // A tap on a pad sets a step, which marks the beat as changed.
    app.tap(app.pads(), 20, 20);
    assertTrue(app.pads().isChanged());
    back(app);
    assertFalse(app.activity.isFinishing());
    // OK on the save question opens the Save dialog.
    AppDriver.confirm();
    AlertDialog save = AppDriver.latestAlert();
    assertTrue(save.isShowing());
    assertTrue(save.findViewById(R.id.name) != null);
    save.dismiss();
    back(app); // the question was asked: Back now leaves
    assertTrue(app.activity.isFinishing());
  }

  private static void back(AppDriver app) {
    app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    AppDriver.idle();
  }

  /** A tap on the BPM strip opens the menu, sideways drags close and open it, the dial's drag does not. */
  @Test
  public void slidingByStripTapAndSidewaysDrags() throws Exception {
    AppDriver app = new AppDriver().contentShown();
    SlidingMenu sm = app.activity.getSlidingMenu();
    app.drag(app.pads(), 20, 20, 50, 22, 5); // short: settles back, and the pad tap under it is cancelled
    AppDriver.advance(500);
    assertFalse(sm.isMenuShowing());
    assertFalse(app.pads().isChanged());
    // This spot is on the BPM strip, away from the dial.
    app.tap(app.activity.bpmView(), 24, 200);
    AppDriver.advance(500);
    assertTrue(sm.isMenuShowing());
    // A leftward drag across the drum panel closes the menu; a rightward one on the pads opens it.
    app.drag(app.drums(), 250, 20, 30, 25, 10);
    AppDriver.advance(500);
    assertFalse(sm.isMenuShowing());
    app.drag(app.pads(), 20, 20, 240, 25, 10);
    AppDriver.advance(500);
    assertTrue(sm.isMenuShowing());
    assertFalse(app.pads().isChanged());

    // half a turn on the dial (centre 202,123 of the 272x414 panel), in small steps
    float bpm = app.drums()._bpm;
    // Starts at the top of a circle of radius 40 around the dial centre. It moves clockwise in 36
    // steps of 5° to the bottom.
    app.touch(app.drums(), MotionEvent.ACTION_DOWN, 202, 83);
    for (int i = 1; i <= 36; i++) {
      double a = Math.PI * i / 36;
      app.touch(app.drums(), MotionEvent.ACTION_MOVE, 202 + (float) (40 * Math.sin(a)), 123 - (float) (40 * Math.cos(a)));
    }
    app.touch(app.drums(), MotionEvent.ACTION_UP, 202, 163);
    AppDriver.advance(500);
    // Half a turn adds 10 bpm.
    assertEquals(bpm + 10, app.drums()._bpm, 0);
    // The dial keeps its drag, so the menu does not slide.
    assertTrue(sm.isMenuShowing());
    assertEquals(app.pads().getWidth(), (int) ((View) app.pads().getParent()).getTranslationX());
  }

  /** Leaving the app stops playback and lets go of the wake lock; coming back takes it again. */
  @Test
  public void pauseStopsPlayback() throws Exception {
    AppDriver app = new AppDriver();
    // The wake lock is taken while the activity runs.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    app.activity.startPlay(true);
    AppDriver.advance(500);
    // kick2 is the kick lane's value-2 sample.
    assertTrue(app.sounds().wasResourcePlayed(R.raw.kick2));
    app.controller.pause();
    assertFalse(lock.isHeld());
    // Cleared, so only steps after the pause would count.
    app.sounds().clearPlayed();
    AppDriver.advance(2000);
    assertFalse(app.sounds().wasResourcePlayed(R.raw.kick2));
    assertFalse(app.pads().isPlaying());
    assertFalse(app.drums()._playBtn.isOn());
    app.controller.resume();
    // The lock taken again on resume is a new one.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    app.controller.pause().stop().destroy();
  }

  /** With a network the ad stand-in is placed in the banner layout; without one, nothing is. */
  @Test
  public void adViewPlacedOnlyWithNetwork() {
    AppDriver app = new AppDriver();
    assertEquals(1, app.activity.admobParentView().getChildCount());
    assertTrue(app.activity.admobParentView().getChildAt(0) instanceof AdView);
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the app counts as offline.
    Shadows.shadowOf(cm).setActiveNetworkInfo(null);
    // A second activity, started after the network is gone.
    AppDriver offline = new AppDriver();
    assertEquals(0, offline.activity.admobParentView().getChildCount());
    app.controller.pause().stop().destroy();
    offline.controller.pause().stop().destroy();
  }
}
