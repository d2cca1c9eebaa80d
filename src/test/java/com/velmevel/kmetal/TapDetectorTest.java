package com.velmevel.kmetal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TapDetectorTest {
  private final TapDetector taps = new TapDetector();

  private float tapAfter(long ms) {
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    return taps.tap();
  }

  /** Tap tempo: a result needs four taps; a gap of 1 s or more starts over. */
  @Test
  public void needsFourTapsAndRestartsAfterOneSecond() {
    assertEquals(0, tapAfter(100), 0);
    assertEquals(0, tapAfter(500), 0);
    assertEquals(0, tapAfter(500), 0);
    // A gap of exactly 1000 ms already starts over, and this tap counts as the first.
    assertEquals(0, tapAfter(1000), 0);
    assertEquals(0, tapAfter(400), 0);
    assertEquals(0, tapAfter(400), 0);
    // Three gaps of 400 ms give 60000 / 400 = 150.
    assertEquals(150, tapAfter(400), 0);
  }

  /** Tap tempo: a gap of 1.45 times the average or more, or 0.6 times or less, starts over. */
  @Test
  public void gapFarOffTheAverageRestarts() {
    tapAfter(100);
    tapAfter(500);
    tapAfter(500);
    assertEquals(120, tapAfter(500), 0);
    // 725 = 1.45 × 500, just enough to start over.
    assertEquals(0, tapAfter(725), 0);
    assertEquals(0, tapAfter(500), 0);
    assertEquals(0, tapAfter(500), 0);
    assertEquals(120, tapAfter(500), 0);
    // 300 = 0.6 × 500 starts over too; three 600 ms gaps then give 100.
    assertEquals(0, tapAfter(300), 0);
    assertEquals(0, tapAfter(600), 0);
    assertEquals(0, tapAfter(600), 0);
    assertEquals(100, tapAfter(600), 0);
  }
}
