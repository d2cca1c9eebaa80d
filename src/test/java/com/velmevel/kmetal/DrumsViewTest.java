package com.velmevel.kmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DrumsViewTest {

  /** A tap on a name in the beat list loads that beat; with unsaved edits the save-it dialog shows instead. */
  @Test
  public void tapOnBeatNameLoadsItUnlessEdited() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    // The beat list must read this same folder, or the file written below would not be item 2.
    File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
        ? ctx.getExternalFilesDir(null) : ctx.getFilesDir();
    Files.writeString(new File(dir, "acid_test.kaboom.txt").toPath(), "Name:Acid Test\nBar:1\nKICK  : 2-1-\n");
    AppDriver app = new AppDriver().menuShown();
    tapItem(app, 2); // NEW 4/4, NEW 3/4, then all beats by name: the saved "Acid Test" first
    assertEquals("Acid Test", app.pads().getBeat().getName());
    // Step 2 on lane 3, the kick lane, holds the 1 of "2-1-".
    assertEquals(1, app.pads().getBeat().getTakt(0).getSampleValue(2, 3));
    tapItem(app, 1);
    // NEW 3/4 has 12 steps a bar: 3 beats of 4 steps.
    assertEquals(12, app.pads().getBeat().getTaktLen());
    assertEquals("NEW 3/4", app.drums()._beatList.getSelection());

    app.activity.getSlidingMenu().showContent();
    // The content slides in 250 ms, so after this wait taps land on it at rest.
    AppDriver.advance(500);
    app.tap(app.pads(), 100, 20); // an edit
    app.tap(app.activity.bpmView(), 20, 100); // back to the drums panel
    AppDriver.advance(500);
    // This is any other beat. With the edit pending, only the dialog may follow.
    tapItem(app, 5);
    assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDlg);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // The dialog is still open, so neither the beat nor the selection has changed.
    assertEquals(12, app.pads().getBeat().getTaktLen());
    assertEquals("NEW 3/4", app.drums()._beatList.getSelection());
  }

  /** A circular drag on the dial changes the tempo in whole steps; display, BPM strip and preferences follow. */
  @Test
  public void dialTurnChangesTempo() throws Exception {
    AppDriver app = new AppDriver().menuShown();
    turnDial(app, 0, 100); // from 12 o'clock clockwise: 5 whole steps of 18 degrees
    // 130 at start, plus 5.
    assertTempo(app, 135);
    turnDial(app, 90, 30); // from 3 o'clock back: 3 whole steps
    assertTempo(app, 132);
  }

  /** Four evenly spaced taps on Tap set the tempo to 60000 / mean gap; each tap plays the click. */
  @Test
  public void fourTapsSetTempo() throws Exception {
    AppDriver app = new AppDriver().menuShown();
    ShadowSoundPool sounds = app.sounds();
    sounds.clearPlayed();
    for (int i = 1; i <= 4; i++) {
      tapTap(app, 400);
      // Fewer than four taps give no result and leave the starting 130. The fourth gives 60000 /
      // 400 = 150.
      assertEquals(i < 4 ? 130f : 150f, app.drums()._bpm, 0);
      assertEquals(i, sounds.getResourcePlaybacks(R.raw.click).size());
    }
    assertTempo(app, 150);
  }

  /** Play plays the loop from its start, a step each 15000/BPM ms, intro once then bars round; Stop ends it. */
  @Test
  public void playPlaysLoopFromStartUntilStop() throws Exception {
    // Stored before the app is built, so the app starts at this tempo.
    RuntimeEnvironment.getApplication().getSharedPreferences("DrumPads", Context.MODE_PRIVATE).edit()
        .putFloat("BPM", 150).commit(); // 100 ms a step
    AppDriver app = new AppDriver().menuShown(); // the first built-in beat: intro, bar 1 (crash on row 0), bar 2
    ShadowSoundPool sounds = app.sounds();
    Rect play = app.drums()._playBtn._rect;
    app.tap(app.drums(), play.centerX(), play.centerY());
    assertTrue(app.pads().isPlaying());
    assertEquals(1, sounds.getResourcePlaybacks(R.raw.kick2).size()); // intro row 0 at once
    // Bar 1 starts at 16 × 100 = 1600 ms, so at 1599 ms its crash has not sounded.
    AppDriver.advance(1599);
    assertEquals(0, sounds.getResourcePlaybacks(R.raw.crash2).size());
    AppDriver.advance(1); // bar 1 after 16 steps
    assertEquals(1, sounds.getResourcePlaybacks(R.raw.crash2).size());
    PadsViewTest.draw(app.pads());
    // 640 px is the intro's 16 rows. PadsViewTest puts bar 1 row 4 at 800 px, so a row is 40 px.
    assertEquals(640, app.pads()._trackEditor._scrollY); // the editor scrolled along to bar 1
    assertEquals(1, app.pads()._trackEditor._currentTakt);
    AppDriver.advance(3200); // after bar 2, bar 1 again, not the intro
    // 4800 ms in all: bar 1 at 1600, bar 2 at 3200, bar 1 again at 4800.
    assertEquals(2, sounds.getResourcePlaybacks(R.raw.crash2).size());
    assertEquals(4, sounds.getResourcePlaybacks(R.raw.snare1).size()); // intro's snare1 only once

    app.tap(app.drums(), play.centerX(), play.centerY());
    sounds.clearPlayed();
    // Ten steps' time with no kick shows that play has stopped.
    AppDriver.advance(1000);
    assertEquals(0, sounds.getResourcePlaybacks(R.raw.kick2).size());
    assertFalse(app.pads().isPlaying());
  }

  /** Rule: the tempo stays in 60..220; setBPM clamps, a tap result outside is ignored. */
  @Test
  public void tempoKeptIn60To220() throws Exception {
    AppDriver app = new AppDriver().menuShown();
    app.drums().setBPM(250);
    assertTempo(app, 220);
    // The step follows the clamped tempo: 15000 / 220 ≈ 68.2 ms.
    assertEquals(15000.0 / 220, app.drums().getPlayer().getTimeStep(), 1e-9);
    app.drums().setBPM(20);
    assertTempo(app, 60);
    // From the fourth tap on, each result is 240, above 220, so it is dropped.
    for (int i = 0; i < 5; i++)
      tapTap(app, 250); // 240 BPM
    assertTempo(app, 60);
  }

  private static void assertTempo(AppDriver app, float bpm) {
    assertEquals(bpm, app.drums()._bpm, 0);
    assertEquals(bpm, app.activity.bpmView()._bpm, 0);
    assertEquals(bpm, app.activity.getPreferences(Context.MODE_PRIVATE).getFloat("BPM", 0), 0);
  }

  private static void tapItem(AppDriver app, int index) {
    BeatList list = app.drums()._beatList;
    // This is the centre of item index. With 50 px items, index 2 lies at top + 125.
    app.tap(app.drums(), list._bounds.centerX(), list._bounds.top + index * list._itemHeight + list._itemHeight / 2);
  }

  private static void tapTap(AppDriver app, long gap) {
    // Waiting first makes the gap the time since the previous call.
    AppDriver.advance(gap);
    Rect tap = app.drums()._tapBtn._rect;
    app.tap(app.drums(), tap.centerX(), tap.centerY());
  }

  /** Drags a finger round the dial's centre, in 5 degree moves, between angles clockwise from 12 o'clock. */
  private static void turnDial(AppDriver app, double from, double to) throws Exception {
    // _bpmSelector is private to DrumsView, hence reflection.
    Field f = DrumsView.class.getDeclaredField("_bpmSelector");
    f.setAccessible(true);
    Rect dial = ((BpmSelector) f.get(app.drums())).getBounds();
    float r = dial.width() / 3f;
    // from must differ from to, since an n of 0 gives 0/0, a NaN angle. 100 degrees make 20 moves.
    int n = (int) Math.abs((to - from) / 5);
    float x = 0, y = 0;
    for (int i = 0; i <= n; i++) {
      double a = Math.toRadians(from + (to - from) * i / n);
      // Angle 0 points straight up and grows clockwise, since screen y points down.
      x = (float) (dial.centerX() + r * Math.sin(a));
      y = (float) (dial.centerY() - r * Math.cos(a));
      app.touch(app.drums(), i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
    }
    app.touch(app.drums(), MotionEvent.ACTION_UP, x, y);
  }
}
