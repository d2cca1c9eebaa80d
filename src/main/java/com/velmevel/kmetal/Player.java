package com.velmevel.kmetal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Drum sequencer: holds the current loop and plays its steps through SoundPlayer. One step is a
 * sixteenth note, so a 16-step bar holds four beats and a 12-step bar three. Steps are timed on
 * the main looper by SystemClock.uptimeMillis, the clock TrackEditor scrolls by.
 */
public class Player
{
  /**
   * Told by setBeat(EditLoop) about the new loop, after the lock on _sync is released.
   */
  public interface IBeatChangedListener
  {
    void setBeat(EditLoop loop);
  }

  /**
   * Told after a tempo change, after synchronize(), and after setBeat while playing. It is always
   * called outside _sync.
   */
  public interface BPMChangeListener
  {
    void signalChange();
  }

  /**
   * One bar of _taktLen steps on 5 lanes: 0 hi-hat, 1 ride, 2 snare, 3 kick, 4 crash.
   */
  public static class EditTakt
  {
    protected int _taktLen = 0;
    protected int[][] _samples = null;

    public EditTakt(int taktLen)
    {
      _taktLen = taktLen;
      // Every step of every lane starts at 0, which plays nothing.
      _samples = new int[taktLen][TrackEditor.CHANNELS_COUNT];
    }

    /**
     * pos must be in 0.._taktLen-1 and channel below TrackEditor.CHANNELS_COUNT. Nothing here
     * checks them.
     */
    public int getSampleValue(int pos, int channel)
    {
      return _samples[pos][channel];
    }

    /**
     * A step outside the bar is ignored, since BeatReader may feed lines longer than the bar.
     */
    public void setSample(int pos, int channel, int value)
    {
      if (pos < _taktLen)
        _samples[pos][channel] = value;
    }

    public int getStepsCount()
    {
      return _taktLen;
    }

    /**
     * Copies src's steps from offset on; steps past the end of src, or all of them when src is
     * null, become 0.
     */
    public void copyFromDrumtakt(int offset, EditTakt src)
    {
      // Example: offset 8 from a 16-step src into a 16-step bar. Src steps 8..15 fill steps 0..7,
      // and steps 8..15 become 0.
      for (int i = 0; i < _taktLen; i++)
        for (int channel = 0; channel < TrackEditor.CHANNELS_COUNT; channel++)
          _samples[i][channel] = (src != null && offset + i < src._taktLen) ? src._samples[offset + i][channel] : 0;
    }
  }

  /**
   * An optional intro bar, played once, and the bars that repeat. Bar index 0 is the intro when
   * there is one.
   */
  public static class EditLoop
  {
    protected EditTakt _intro = null;
    protected ArrayList<EditTakt> _takts = new ArrayList<EditTakt>();
    protected int _taktLen = 16;
    protected String _name = null;

    public EditLoop(int taktLen)
    {
      _taktLen = taktLen;
    }

    /**
     * Reads a pattern in the beat file's text; the pattern's own bar length wins over taktLen.
     */
    public EditLoop(int taktLen, String pattern)
    {
      this(taktLen);
      // The reader's beat is taken over, not copied: _takts becomes the reader's own list. The
      // name stays null.
      DataManager.BeatReader reader = new DataManager.BeatReader();
      for (String line : pattern.split("\n"))
        reader.handleLine(line);
      reader.finalizeBar();
      _taktLen = reader._beat._taktLen;
      _intro = reader._beat._intro;
      _takts = reader._beat._takts;
    }

    public String getName()
    {
      return _name;
    }

    public void setName(String name)
    {
      _name = name;
    }

    public int getTaktsCount()
    {
      return _takts.size() + (hasIntro() ? 1 : 0);
    }

    /**
     * Index counts the intro as bar 0. Anything outside 0..getTaktsCount()-1 gives null.
     */
    public EditTakt getTakt(int index)
    {
      if (hasIntro())
      {
        if (index == 0)
          return _intro;
        index--;
      }
      if (index < 0 || index >= _takts.size())
        return null;
      return _takts.get(index);
    }

    public int getTaktLen()
    {
      return _taktLen;
    }

    public boolean hasIntro()
    {
      return _intro != null;
    }

    public void addIntro(EditTakt takt)
    {
      _intro = takt;
    }

    public void addTakt(EditTakt takt)
    {
      _takts.add(takt);
    }

    /**
     * Index uses getTakt's numbering. With an intro it must be at least 1, because 0 would reach
     * ArrayList.add as -1 and throw.
     */
    public void insertTakt(int index, EditTakt takt)
    {
      _takts.add(hasIntro() ? index - 1 : index, takt);
    }

    /**
     * Index 0 with an intro drops the intro.
     */
    public void removeTakt(int index)
    {
      if (hasIntro())
      {
        if (index == 0)
        {
          _intro = null;
          return;
        }
        index--;
      }
      // An index past the last bar throws, as ArrayList.remove does.
      _takts.remove(index);
    }
  }

  public static final String LOOP1 = // Satan Roll
      "Bar:intro\n"
    + "KICK  : 2-2-2-2-2-2-2-2-\n"
    + "SNARE : 1-1-2-1-1-2-2222\n"
    + "Bar:1\n"
    + "KICK  : 2222222222222222\n"
    + "SNARE : ----2-------2---\n"
    + "RIDE  : 2-1-2-1-2-1-2-1-\n"
    + "CRASH : 2---------------\n"
    + "Bar:2\n"
    + "KICK  : 2222222222222222\n"
    + "SNARE : ----2-------2-22\n"
    + "RIDE  : 2-1-2-1-2-1-2-1-\n";

  public static final String LOOP2 = // Head Crushing
      "Bar:intro\n"
    + "KICK  : 2---------------\n"
    + "SNARE : 2-1-2-1-2-2-2222\n"
    + "Bar:1\n"
    + "KICK  : 2-2-2-2-2-2-2-2-\n"
    + "SNARE : -2-2-2-2-2-2-2-2\n"
    + "CRASH : 2-------2-------\n"
    + "Bar:2\n"
    + "KICK  : 2-2-2-2-2-2-2-2-\n"
    + "SNARE : -2-2-2-2-2-2-2-2\n"
    + "HI-HAT: 2-2-2-2-2-2-2-2-\n";

  public static final String LOOP3 = // Industrial
      "Bar:intro\n"
    + "KICK  : 2---2---2---2---\n"
    + "HI-HAT: 3-------3-------\n"
    + "Bar:1\n"
    + "KICK  : 2---2---2---2---\n"
    + "SNARE : ----2-------2---\n"
    + "HI-HAT: 2121212121212121\n"
    + "Bar:2\n"
    + "KICK  : 2---2---2-2-2---\n"
    + "SNARE : ----2-------2--1\n"
    + "HI-HAT: 2121212121212131\n";

  public static final String LOOP4 = // Hi-Hat click
      "Bar:intro\n"
    + "HI-HAT: 2-2-2-2-2-2-3---\n"
    + "Bar:1\n"
    + "KICK  : 2-------2-2-----\n"
    + "SNARE : ----2-------2---\n"
    + "HI-HAT: 2-1-2-1-2-1-2-1-\n"
    + "Bar:2\n"
    + "KICK  : 2-------2-2---1-\n"
    + "SNARE : ----2-------2---\n"
    + "HI-HAT: 2-1-2-1-2-1-3---\n";

  public static final String LOOP5 = // Fatal 3/4
      "Bar:intro\n"
    + "KICK  : 2---2---2---\n"
    + "CRASH : 2-----------\n"
    + "Bar:1\n"
    + "KICK  : 2---------2-\n"
    + "SNARE : ----2---2---\n"
    + "RIDE  : 2-1-2-1-2-1-\n"
    + "Bar:2\n"
    + "KICK  : 2-2-------2-\n"
    + "SNARE : ----2---2-22\n"
    + "RIDE  : 2-1-2-1-2-1-\n";

  public static final String LOOP6 = // Dark Ballad
      "Bar:intro\n"
    + "KICK  : 2---------------\n"
    + "RIDE  : 2---2---2---2---\n"
    + "CRASH : 2---------------\n"
    + "Bar:1\n"
    + "KICK  : 2-------1-2-----\n"
    + "SNARE : --------2-------\n"
    + "HI-HAT: 2-1-2-1-2-1-2-1-\n"
    + "Bar:2\n"
    + "KICK  : 2-------1-2-----\n"
    + "SNARE : --------2-----1-\n"
    + "HI-HAT: 2-1-2-1-2-1-3---\n";

  public static final String LOOP7 = // Daddy's beat
      "Bar:intro\n"
    + "SNARE : ------------2-22\n"
    + "HI-HAT: 2---2---2---2---\n"
    + "Bar:1\n"
    + "KICK  : 2-------2-------\n"
    + "SNARE : ----2-------2---\n"
    + "HI-HAT: 2-2-2-2-2-2-2-2-\n"
    + "Bar:2\n"
    + "KICK  : 2-------2-2-----\n"
    + "SNARE : ----2-------2---\n"
    + "HI-HAT: 2-2-2-2-2-2-2-2-\n";

  public static final String LOOP8 = // Lazy Groove
      "Bar:intro\n"
    + "KICK  : 2---------------\n"
    + "RIDE  : 2---1---2---1---\n"
    + "Bar:1\n"
    + "KICK  : 2-----1---2-----\n"
    + "SNARE : ----2--1----2---\n"
    + "RIDE  : 2--12--12--12--1\n"
    + "Bar:2\n"
    + "KICK  : 2-----1---2---1-\n"
    + "SNARE : ----2--1----2-1-\n"
    + "RIDE  : 2--12--12--12--1\n";

  public static final String EMPTYLOOP4 =
      "Bar:intro\n"
    + "KICK  : ----------------\n"
    + "Bar:1\n"
    + "KICK  : ----------------\n";

  public static final String EMPTYLOOP3 =
      "Bar:intro\n"
    + "KICK  : ------------\n"
    + "Bar:1\n"
    + "KICK  : ------------\n";

  /**
   * The order here is the index setBeat(int) takes.
   */
  private static final String[] LOOPS = {LOOP1, LOOP2, LOOP3, LOOP4, LOOP5, LOOP6, LOOP7, LOOP8};

  /**
   * Sample of each lane (0 hi-hat, 1 ride, 2 snare, 3 kick, 4 crash) for values 1, 2 and 3.
   */
  private static final int[][] SAMPLES = {
      {R.raw.hihat1, R.raw.hihat2, R.raw.hihat_open},
      {R.raw.ride1, R.raw.ride2},
      {R.raw.snare1, R.raw.snare2},
      {R.raw.kick1, R.raw.kick2},
      {R.raw.crash1, R.raw.crash2}};

  protected SoundPlayer _sound = null;
  private final Object _sync = new Object();
  /**
   * Ticks run on the main thread, the same one that calls start and stop from the UI.
   */
  private final Handler _handler = new Handler(Looper.getMainLooper());
  private final Runnable _tick = new Runnable()
  {
    @Override
    public void run()
    {
      tick();
    }
  };
  private EditLoop _loop = null;
  private IBeatChangedListener _beatListener = null;
  private BPMChangeListener _bpmListener = null;
  private float _bpm = 120;
  private boolean _isPlaying = false;
  /**
   * Bar and row that play at getNextTickTime().
   */
  private int _takt = 0;
  private int _taktPos = 0;
  /**
   * Steps play at _startTime + n * getTimeStep(); _steps is the n of the next one.
   */
  private long _startTime = 0;
  private int _steps = 0;

  /**
   * Loads the click as sound 0 and the drum samples.
   */
  public void init(Context context)
  {
    _sound = new SoundPlayer(context);
    _sound.load(0, R.raw.click);
    for (int channel = 0; channel < SAMPLES.length; channel++)
      for (int value = 1; value <= SAMPLES[channel].length; value++)
        _sound.load(soundId(channel, value), SAMPLES[channel][value - 1]);
  }

  /**
   * Example: kick (lane 3) value 2 gives 42. Drum ids start at 11, so they never clash with the
   * click's id 0.
   */
  private static int soundId(int channel, int value)
  {
    return (channel + 1) * 10 + value;
  }

  public void playSound(int id)
  {
    if (_sound != null)
      _sound.play(id, false);
  }

  /**
   * Value 0, or a value with no sample, plays nothing.
   */
  public void playDrum(int channel, int value)
  {
    if (value > 0)
      playSound(soundId(channel, value));
  }

  public void setBeatListener(IBeatChangedListener listener)
  {
    _beatListener = listener;
  }

  public void setBPMChangeListener(BPMChangeListener listener)
  {
    _bpmListener = listener;
  }

  public Object getBPMSync()
  {
    return _sync;
  }

  /**
   * Milliseconds per sixteenth: a beat is 60000 / bpm and holds four steps. At 120 bpm that is 125
   * ms. bpm must be above 0.
   */
  public double getTimeStep()
  {
    return 15000.0 / _bpm;
  }

  /**
   * While playing, the new tempo takes effect after the next step, and the listener re-syncs.
   */
  public void setBPM(float bpm)
  {
    synchronized (_sync)
    {
      if (!_isPlaying)
      {
        _bpm = bpm;
        return;
      }
      // Read before _bpm changes, because the next tick time depends on it. Re-basing at that time
      // keeps the pending step where it was, and only later steps use the new spacing.
      long next = getNextTickTime();
      _bpm = bpm;
      rebase(next);
    }
    // Called after the lock is released, like the beat listener.
    signalChange();
  }

  /**
   * The built-in beat at index, LOOP1 first.
   */
  public void setBeat(int index)
  {
    // 16 is only a fallback; each built-in pattern's own bar length wins.
    setBeat(new EditLoop(16, LOOPS[index]));
  }

  /**
   * Makes loop the current beat; while playing, playback goes on from its start. Null changes
   * nothing.
   */
  public void setBeat(EditLoop loop)
  {
    if (loop == null)
      return;
    synchronized (_sync)
    {
      _loop = loop;
      _takt = 0;
      _taktPos = 0;
    }
    if (_beatListener != null)
      _beatListener.setBeat(loop);
    if (_isPlaying)
      signalChange();
  }

  /**
   * No range check. The next tick plays this bar and step, so both must be valid for the current
   * loop.
   */
  public void setPlayPos(int takt, int pos)
  {
    synchronized (_sync)
    {
      _takt = takt;
      _taktPos = pos;
    }
  }

  /**
   * fromBegin starts at bar 0, step 0; otherwise where setPlayPos put it.
   */
  public void start(boolean fromBegin)
  {
    synchronized (_sync)
    {
      if (fromBegin)
      {
        _takt = 0;
        _taktPos = 0;
      }
      _isPlaying = true;
      // Posts the first tick for now, so the first step sounds at once.
      rebase(SystemClock.uptimeMillis());
    }
  }

  /**
   * Re-bases the timing at once: the next step plays now.
   */
  public void synchronize()
  {
    synchronized (_sync)
    {
      if (_isPlaying)
        rebase(SystemClock.uptimeMillis());
    }
    signalChange();
  }

  public void stop()
  {
    synchronized (_sync)
    {
      _isPlaying = false;
      // A tick already running still sees _isPlaying false and posts no further tick.
      _handler.removeCallbacks(_tick);
    }
  }

  public long getStartTime()
  {
    return _startTime;
  }

  public long getNextTickTime()
  {
    // Each step is timed from _startTime, not from the previous step, so rounding never adds up.
    // At 130 bpm a step is about 115.38 ms, yet step 13 lands exactly 1500 ms after the start.
    return _startTime + (long) (_steps * getTimeStep());
  }

  public int getCurrentTakt()
  {
    return _takt;
  }

  public int getCurrentTaktPos()
  {
    return _taktPos;
  }

  private void rebase(long time)
  {
    _startTime = time;
    _steps = 0;
    // Clearing first keeps at most one tick pending.
    _handler.removeCallbacks(_tick);
    _handler.postAtTime(_tick, time);
  }

  private void signalChange()
  {
    if (_bpmListener != null)
      _bpmListener.signalChange();
  }

  /**
   * Plays every non-zero sample of the row, then moves on; after the last bar it goes on with
   * the first bar after the intro.
   */
  private void tick()
  {
    synchronized (_sync)
    {
      // Returning without posting ends the chain; only start or synchronize starts it again.
      if (!_isPlaying || _loop == null)
        return;
      // _takt must name an existing bar; getTakt gives null otherwise.
      EditTakt takt = _loop.getTakt(_takt);
      for (int channel = 0; channel < TrackEditor.CHANNELS_COUNT; channel++)
        playDrum(channel, takt.getSampleValue(_taktPos, channel));
      if (++_taktPos >= _loop.getTaktLen())
      {
        _taktPos = 0;
        // After the last bar, playback goes to bar 1 and skips the intro. It goes to bar 0 when
        // there is no intro or the intro is the only bar.
        if (++_takt >= _loop.getTaktsCount())
          _takt = (_loop.hasIntro() && _loop.getTaktsCount() > 1) ? 1 : 0;
      }
      _steps++;
      _handler.postAtTime(_tick, getNextTickTime());
    }
  }
}
