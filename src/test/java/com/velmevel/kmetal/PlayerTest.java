package com.velmevel.kmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  /** Two steps a bar: the intro has a crash, bar 1 a kick, bar 2 a snare. */
  private static final String THREE_BARS =
      "Bar:intro\nCRASH : 2-\nBar:1\nKICK  : 2-\nBar:2\nSNARE : 2-\n";

  /** Rule: a step lasts 15000/BPM ms; a tempo change mid-play changes the gap from the next step on. */
  @Test
  public void tempoChangeMidPlayTakesEffectFromNextStep() {
    Player p = new Player();
    p.setBPM(150); // 100 ms
    p.setBeat(new Player.EditLoop(16, Player.LOOP1));
    p.start(true);
    AppDriver.idle(); // step 0 now
    AppDriver.advance(150); // step 1 at 100
    // Steps 0 and 1 have played; the position is the next step.
    assertEquals(2, p.getCurrentTaktPos());
    p.setBPM(75); // 200 ms
    long[] waits = {49, 1, 199, 1}; // step 2 still at 200, step 3 at 400
    int[] posAfter = {2, 3, 3, 4};
    // The waits add up to 199, 200, 399 and 400 ms, testing each step 1 ms before and at its time.
    for (int i = 0; i < waits.length; i++) {
      AppDriver.advance(waits[i]);
      assertEquals(posAfter[i], p.getCurrentTaktPos());
    }
    p.stop();
  }

  /** Rule: after the last bar play goes on with the first bar after the intro, never the intro again. */
  @Test
  public void loopGoesRoundBarsAfterIntro() {
    // Each digit is the bar of the step due next. The intro shows once, then bars 1 and 2 go
    // round.
    assertEquals("011221122112", barsPlayed(THREE_BARS));
    // Without the intro the bars are 0 and 1, and the loop goes round both.
    assertEquals("011001100110", barsPlayed(THREE_BARS.substring(THREE_BARS.indexOf("Bar:1"))));
  }

  /** The bars of steps 1 to 12. */
  private static String barsPlayed(String pattern) {
    Player p = new Player();
    p.setBPM(150);
    // 2 steps a bar, so a bar lasts 200 ms at 150 BPM.
    p.setBeat(new Player.EditLoop(2, pattern));
    p.start(true);
    AppDriver.idle(); // step 0
    StringBuilder bars = new StringBuilder();
    for (int i = 0; i < 12; i++) {
      bars.append(p.getCurrentTakt());
      AppDriver.advance(100);
    }
    p.stop();
    return bars.toString();
  }

  /** Rule: EditLoop numbers the intro 0 and the bars from 1; without an intro the bars from 0. */
  @Test
  public void editLoopBarNumbering() {
    Player.EditLoop loop = new Player.EditLoop(2, THREE_BARS);
    Player.EditTakt kickBar = loop.getTakt(1), snareBar = loop.getTakt(2), added = new Player.EditTakt(2);
    assertEquals(3, loop.getTaktsCount());
    // Lane 4 is the crash, lane 3 the kick.
    assertEquals(2, loop.getTakt(0).getSampleValue(0, 4)); // the intro's crash
    assertEquals(2, kickBar.getSampleValue(0, 3));
    loop.insertTakt(2, added);
    assertSame(added, loop.getTakt(2));
    assertSame(snareBar, loop.getTakt(3));
    // Removing bar 1 shifts the later bars down by one.
    loop.removeTakt(1);
    assertSame(added, loop.getTakt(1));
    loop.removeTakt(0); // drops the intro
    assertFalse(loop.hasIntro());
    // Three bars less the intro leaves the added bar and the snare bar.
    assertEquals(2, loop.getTaktsCount());
    assertSame(added, loop.getTakt(0));
    loop.insertTakt(0, kickBar);
    assertSame(kickBar, loop.getTakt(0));
    assertSame(snareBar, loop.getTakt(2));
    // A bar past the last gives null rather than throwing.
    assertNull(loop.getTakt(3));
    loop.removeTakt(0);
    assertSame(added, loop.getTakt(0));
  }
}
