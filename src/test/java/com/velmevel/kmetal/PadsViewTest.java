package com.velmevel.kmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class PadsViewTest {
  /**
   * Every sample is checked, so each tap must play exactly its own drum and no other.
   */
  private static final int[] DRUMS = {R.raw.hihat1, R.raw.hihat2, R.raw.hihat_open, R.raw.ride1, R.raw.ride2,
      R.raw.snare1, R.raw.snare2, R.raw.kick1, R.raw.kick2, R.raw.crash1, R.raw.crash2};

  /** A tap on a cell cycles its value, plays that drum and marks the beat changed; drag and fling scroll. */
  @Test
  public void tapCyclesCellAndDragScrolls() throws Exception {
    AppDriver app = new AppDriver().contentShown();
    ShadowSoundPool sounds = app.sounds();
    PadsView pads = app.pads();
    Player.EditTakt intro = pads.getBeat().getTakt(0);
    // column, lane, value after the tap, drum played (0: none); columns are kick, snare, ride, hi-hat, crash
    int[][] taps = {{3, 0, 2, R.raw.hihat2}, {3, 0, 1, R.raw.hihat1}, {3, 0, 3, R.raw.hihat_open}, {3, 0, 0, 0},
        {1, 2, 2, R.raw.snare2}, {1, 2, 1, R.raw.snare1}, {1, 2, 0, 0}};
    // Hi-hat cycles 0→2→1→3→0 and snare 0→2→1→0. Columns and lanes run in different orders: hi-hat
    // is column 3 but lane 0.
    for (int[] t : taps) {
      sounds.clearPlayed();
      TrackEditor te = pads._trackEditor;
      // x is the middle of the column; y is 1.5 row heights down, the middle of row 1.
      app.tap(pads, te._marginLeft + t[0] * te._sampleWidth + te._sampleWidth / 2, te._sampleHeight * 3 / 2); // row 1
      assertEquals(t[2], intro.getSampleValue(1, t[1]));
      for (int drum : DRUMS)
        assertEquals(drum == t[3], sounds.wasResourcePlayed(drum));
    }
    assertTrue(pads.isChanged());

    TrackEditor te = pads._trackEditor;
    app.drag(pads, 100, 300, 100, 100, 10);
    // A drag from 300 to 100 scrolls 200 px down the beat.
    assertEquals(200, te._scrollY);
    AppDriver.advance(5000); // the fling's time passes; its timer (real time) then sets its end
    // Polls up to 300 × 10 ms = 3 s of real time for the fling to end.
    for (int i = 0; i < 300 && te._scrollY != te._scroller.getFinalY(); i++)
      Thread.sleep(10);
    assertEquals(te._scroller.getFinalY(), te._scrollY);
    assertTrue(te._scrollY > 200);
    te.stopScroll(); // waits out the fling timer's last redraw
  }

  /** The round button plays from the editor's current bar and row; pressed again it stops. */
  @Test
  public void roundButtonPlaysFromCurrentRowAndStops() throws Exception {
    AppDriver app = new AppDriver().contentShown();
    ShadowSoundPool sounds = app.sounds();
    PadsView pads = app.pads();
    app.drag(pads, 100, 400, 100, -400, 16); // 800 px: bar 1 (after the intro), row 4
    draw(pads);
    sounds.clearPlayed();
    Rect play = pads._playButton._rect;
    app.tap(pads, play.centerX(), play.centerY());
    assertTrue(pads.isPlaying());
    for (int drum : DRUMS) // row 4 of bar 1: kick, snare, ride
      assertEquals(drum == R.raw.kick2 || drum == R.raw.snare2 || drum == R.raw.ride2, sounds.wasResourcePlayed(drum));
    assertEquals(1, pads.player().getCurrentTakt());
    // The position is the step due next, so row 4 has sounded.
    assertEquals(5, pads.player().getCurrentTaktPos());

    app.tap(pads, play.centerX(), play.centerY());
    assertFalse(pads.isPlaying());
    sounds.clearPlayed();
    // This is more than a bar at 130 BPM, so no kick shows play stopped.
    AppDriver.advance(2000);
    assertFalse(sounds.wasResourcePlayed(R.raw.kick2));
  }

  /** Rule: a beat that is only its intro plays it round and round, and the editor scrolls round with it. */
  @Test
  public void introOnlyBeatPlaysRound() throws Exception {
    AppDriver app = new AppDriver().contentShown();
    app.drums().setBeat(new Player.EditLoop(16, "Bar:intro\nKICK  : 2---------------\n"));
    app.activity.startPlay(true);
    AppDriver.advance(2500); // 130 BPM: a bar lasts 1846 ms
    // Kicks at 0 and 1846 ms, so the intro started over.
    assertEquals(2, app.sounds().getResourcePlaybacks(R.raw.kick2).size());
    // A daemon thread and a 5 s join turn a hung draw into a failure instead of a stuck run.
    Thread frame = new Thread(() -> draw(app.pads()));
    frame.setDaemon(true);
    frame.start();
    frame.join(5000);
    assertFalse(frame.isAlive());
    // Less than the intro's height, so the editor scrolled back round.
    assertTrue(app.pads()._trackEditor._scrollY < 16 * app.pads()._trackEditor._sampleHeight);
    app.activity.stopPlay();
  }

  /** Draws the view as a frame would; the editor takes its current bar and row from drawing. */
  static void draw(View v) {
    // The view must be laid out first, because Bitmap.createBitmap throws on a width or height of
    // 0.
    v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
  }
}
