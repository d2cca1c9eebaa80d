/*
 * Turns a series of taps into a tempo: tap returns beats per minute once three consecutive
 * intervals have been timed, and 0 until then.
 */
package com.velmevel.kmetal;

import android.os.SystemClock;

public class TapDetector
{
  protected double _sumTime =   0.0d;
  protected int _tapsCount =    0;
  protected long _prevTime =    0; 
  protected double _averageTime =      0.0d;

  protected void clear()
  {
    _sumTime =    0.0d;
    _tapsCount =  0;
    _prevTime =   0;
    _averageTime = 0.0d;
  }

  protected float tap()
  {
    long time = SystemClock.uptimeMillis();

    if (_prevTime <= 0)
    {
      _prevTime = time;
      return 0;
    }

    long rawdiff = time - _prevTime;
    // A gap of a second or more, that is 60 BPM or slower, starts over with this tap as the first
    // one.
    if (rawdiff >= 1000l)
    {
      clear();
      _prevTime = time;
      return 0;
    }

    double dt = rawdiff;

    // a tap far off the current average restarts the measurement
    if (_averageTime > 0.0d)
      if (dt >= 1.45d*_averageTime || dt <= 0.6d*_averageTime)
      {
        clear();
        _prevTime = time;
        return 0;
      }

    _sumTime += dt;
    _tapsCount++;
    _prevTime = time;

    if (_tapsCount >= 3)
    {
      _averageTime = _sumTime/_tapsCount;
      // Intervals of 500 ms give 60000/500 = 120, and the fourth tap is the first to return it.
      return (int) (60000.0d/_averageTime);
    }
    else
      return 0;
  }

  protected TapDetector()
  {}
}
