/*
 * Robolectric tests of DataManager's beat files and beat list. Some drive the whole DrumPads app
 * through AppDriver (Save menu, loading at start, Delete beat), and others call DataManager
 * directly to pin down the written file format, the reader, the sorted list and external storage.
 * The helpers build named loops from pattern text, read one lane of a bar as an int array, and
 * list the beat files in a folder. Tests that start the app without opening the menu destroy the
 * controller at the end.
 */
package com.velmevel.kmetal;

import static com.velmevel.kmetal.AppDriver.latestAlert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  /**
   * The 16 is only a default: the EditLoop constructor takes the bar length from the pattern
   * itself, so "KICK  : 2---" gives 4-step bars.
   */
  private static Player.EditLoop loop(String name, String pattern) {
    Player.EditLoop loop = new Player.EditLoop(16, pattern);
    loop.setName(name);
    return loop;
  }

  /**
   * Lane numbers follow Player's order (2 snare, 3 kick), so lane(takt, 3) is the kick row across
   * every step of the bar.
   */
  private static int[] lane(Player.EditTakt takt, int channel) {
    int[] v = new int[takt.getStepsCount()];
    for (int i = 0; i < v.length; i++)
      v[i] = takt.getSampleValue(i, channel);
    return v;
  }

  /**
   * Only names ending in FILE_EXT count, so other files in the folder do not change the results.
   */
  private static String[] beatFiles(File dir) {
    return dir.list((d, n) -> n.endsWith(DataManager.FILE_EXT));
  }

  /**
   * Goes through the real menu item and SaveDlg's alert; idle() lets the posted save, toast and
   * list update run before the test checks them.
   */
  private void pressSave(AppDriver app, String name) {
    app.menu(R.id.menu_save);
    ((EditText) latestAlert().findViewById(R.id.name)).setText(name);
    latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppDriver.idle();
  }

  /** Save refuses an empty or invalid name; a valid one writes its file, lists and selects it. */
  @Test
  public void saveWritesNamedFileAndSelectsIt() {
    AppDriver app = new AppDriver();
    // Counted before saving, so the later check proves exactly one entry was added.
    int items = app.drums()._beatList.getItemsCount();
    pressSave(app, "");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid name or empty name"));
    pressSave(app, "My.Beat");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid name or empty name"));
    // Neither refused name ("" and one with a dot) wrote a file.
    assertEquals(0, beatFiles(ctx.getFilesDir()).length);
    pressSave(app, "My Beat");
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    // "My Beat" becomes "my_beat.kaboom.txt": lower case, space to underscore, extension appended.
    assertArrayEquals(new String[] {"my_beat.kaboom.txt"}, beatFiles(ctx.getFilesDir()));
    assertEquals(items + 1, app.drums()._beatList.getItemsCount());
    assertEquals("My Beat", app.drums()._beatList.getSelection());
    assertEquals("My Beat", app.pads().getBeat().getName());
    assertEquals(3, app.pads().getBeat().getTaktsCount());
    app.controller.pause().stop().destroy(); // cancels the start timer, which would slide the menu in a later test
  }

  /** A beat file in the files folder is listed at start and loads with its intro bar. */
  @Test
  public void savedBeatLoadsAtStart() throws Exception {
    Files.writeString(new File(ctx.getFilesDir(), "night_ride.kaboom.txt").toPath(),
        "Name:Night Ride\nBar:intro\nKICK  : 2-------\nBar:1\nKICK  : 2---1---\nSNARE : --2---2-\n");
    // NAMEBEAT picks the beat shown at start, so the saved file must be both listed and selected.
    ctx.getSharedPreferences("DrumPads", Context.MODE_PRIVATE).edit().putString("NAMEBEAT", "Night Ride").commit();
    AppDriver app = new AppDriver();
    // Index 7 follows from the list being sorted ignoring case, with the built-in beats around it.
    assertEquals("Night Ride", app.activity.getDataManager().getBeatName(7));
    assertEquals("Night Ride", app.drums()._beatList.getSelection());
    Player.EditLoop beat = app.pads().getBeat();
    // Eight steps, because the file's lines are eight characters long; the default of 16 is not
    // used.
    assertEquals(8, beat.getTaktLen());
    assertTrue(beat.hasIntro());
    // With an intro, bar 0 is the intro; "2-------" puts a 2 on the kick at step 0 only.
    assertArrayEquals(new int[] {2, 0, 0, 0, 0, 0, 0, 0}, lane(beat.getTakt(0), 3));
    // "--2---2-" on the snare gives 2 at steps 2 and 6.
    assertArrayEquals(new int[] {0, 0, 2, 0, 0, 0, 2, 0}, lane(beat.getTakt(1), 2));
    app.controller.pause().stop().destroy();
  }

  /** Delete beat asks first; OK removes file and entry, loads an empty 3/4 loop, slides the menu in. */
  @Test
  public void deleteBeatRemovesFileAndLoadsEmptyLoopOfSameKind() throws Exception {
    File file = new File(ctx.getFilesDir(), "waltz.kaboom.txt");
    Files.writeString(file.toPath(), "Name:Waltz\nBar:1\nKICK  : 2---2---2---\n");
    ctx.getSharedPreferences("DrumPads", Context.MODE_PRIVATE).edit().putString("NAMEBEAT", "Waltz").commit();
    // The menu is closed first, so the later isMenuShowing check sees the slide started by the
    // delete, not the start timer.
    AppDriver app = new AppDriver().contentShown();
    int items = app.drums()._beatList.getItemsCount();
    app.menu(R.id.menu_deletebeat);
    assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDlg);
    assertTrue(file.exists());
    AppDriver.confirm();
    // Gives the deletion's menu slide time to finish.
    AppDriver.advance(1500);
    assertFalse(file.exists());
    assertEquals(items - 1, app.drums()._beatList.getItemsCount());
    // Only the saved Waltz went; the eight built-in beats stay.
    assertEquals(8, app.activity.getDataManager().getBeatsCount());
    Player.EditLoop empty = app.pads().getBeat();
    assertNull(empty.getName());
    // Waltz had 12-step bars, so the empty loop loaded in its place is the 12-step kind.
    assertEquals(12, empty.getTaktLen());
    // new int[12] is all zeros; bar 1 is the first bar after the empty loop's intro.
    assertArrayEquals(new int[12], lane(empty.getTakt(1), 3));
    assertTrue(app.activity.getSlidingMenu().isMenuShowing());
  }

  /** Beat file, writing: blank line, name, then per bar "Bar:" and the five lanes, '-' for 0. */
  @Test
  public void saveBeatWritesIntroAndBarsLaneByLane() throws Exception {
    Player.EditLoop beat = loop("Odd Meter",
        "Bar:intro\nKICK  : 2---\nBar:1\nSNARE : -1-3\nHI-HAT: 4---\nCRASH : ---2\n");
    assertTrue(new DataManager().saveBeat(ctx, beat));
    // Lanes missing from a bar are written as all '-', always in the order kick, snare, ride,
    // hi-hat, crash, and each bar ends with a blank line.
    String lanes = "SNARE : ----\nRIDE  : ----\nHI-HAT: ----\nCRASH : ----\n\n";
    // Values are written as digits even where no sample exists, such as the hi-hat's 4.
    assertEquals("\nName:Odd Meter\n\nBar:intro\nKICK  : 2---\n" + lanes
            + "Bar:1\nKICK  : ----\nSNARE : -1-3\nRIDE  : ----\nHI-HAT: 4---\nCRASH : ---2\n\n",
        Files.readString(new File(ctx.getFilesDir(), "odd_meter.kaboom.txt").toPath()));
  }

  /** Beat file, reading: the intro bar, unknown characters as 0, steps past the bar dropped. */
  @Test
  public void beatReaderTakesIntroUnknownCharsAndLongLines() throws Exception {
    // "Name:  Odd " is trimmed; 'x' reads as 0; the 8-step snare line is cut to the 4 steps set by
    // the first lane line.
    Files.writeString(new File(ctx.getFilesDir(), "odd.kaboom.txt").toPath(),
        "Name:  Odd \nBar:intro\nKICK  : 1x3-\nBar:2\nKICK  : 2---\nSNARE : 1-2-4-31\n");
    DataManager dm = new DataManager();
    dm.loadBeat(ctx, "odd.kaboom.txt");
    assertEquals("Odd", dm.getBeatName(0));
    Player.EditLoop beat = dm.getBeat(0);
    assertEquals(4, beat.getTaktLen());
    // Intro plus one bar: the label "Bar:2" does not place the bar at index 2.
    assertEquals(2, beat.getTaktsCount());
    assertArrayEquals(new int[] {1, 0, 3, 0}, lane(beat.getTakt(0), 3));
    assertArrayEquals(new int[] {2, 0, 0, 0}, lane(beat.getTakt(1), 3));
    // "1-2-4-31" keeps only its first four steps, 1-2-.
    assertArrayEquals(new int[] {1, 0, 2, 0}, lane(beat.getTakt(1), 2));
  }

  /** Beat list: sorted ignoring case; a name equal ignoring case replaces that entry's beat. */
  @Test
  public void addBeatSortsIgnoringCaseAndReplacesSameName() {
    // A DataManager that was never reloaded starts empty, so only the added beats are counted.
    DataManager dm = new DataManager();
    String bar = "Bar:1\nKICK  : 2---\n";
    dm.addBeat(loop("Gamma", bar), null);
    dm.addBeat(loop("beta", bar), null);
    dm.addBeat(loop("Alpha", bar), null);
    Player.EditLoop again = loop("GAMMA", bar);
    dm.addBeat(again, null);
    assertEquals(3, dm.getBeatsCount());
    assertEquals("Alpha", dm.getBeatName(0));
    assertEquals("beta", dm.getBeatName(1));
    // The kept name may be either spelling, so it is compared ignoring case.
    assertTrue(dm.getBeatName(2).equalsIgnoreCase("gamma"));
    // The entry holds the very loop object passed in, not a copy.
    assertSame(again, dm.getBeat(2));
  }

  /** Storage: with external storage mounted, save, load and delete use the external files dir. */
  @Test
  public void mountedExternalStorageHoldsTheBeats() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File ext = new File(ctx.getExternalFilesDir(null), "ext_beat.kaboom.txt");
    DataManager dm = new DataManager();
    assertTrue(dm.saveBeat(ctx, loop("Ext Beat", "Bar:1\nKICK  : 2---\n")));
    assertTrue(ext.exists());
    // Nothing was written to the internal files folder.
    assertEquals(0, beatFiles(ctx.getFilesDir()).length);
    DataManager other = new DataManager();
    other.reload(ctx);
    // The eight built-in beats plus the external file; "Ext Beat" sorts to index 2.
    assertEquals(9, other.getBeatsCount());
    assertEquals("Ext Beat", other.getBeatName(2));
    dm.removeBeat(ctx, "Ext Beat");
    assertFalse(ext.exists());
    // dm ends with eight entries although it was never reloaded, the same count the reload gave
    // minus the removed beat.
    assertEquals(8, dm.getBeatsCount());
  }
}
