/*
 * Wraps a SoundPool: load registers a raw resource under a caller-chosen id, and play starts that
 * sound by id, optionally scaled by the music stream's current volume. play returns a stream id
 * that stop accepts.
 */
package com.velmevel.kmetal;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer
{
  private Context _context;
  private SoundPool _soundPool;
  private HashMap<Integer, Integer> _soundPoolMap;
  private AudioManager _audioManager;

  public SoundPlayer(Context context)
  {
    _context = context;
    // At most 8 sounds play at once on the music stream.
    _soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
    _soundPoolMap = new HashMap<Integer, Integer>();
    _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
  }

  public int play(int id, boolean applyvolume)
  {
    Integer soundId = _soundPoolMap.get(id);
    // An id that was never loaded gives 0, the same value SoundPool returns for a failed play.
    if (soundId == null)
      return 0;

    float volume = 1.0f;
    if (applyvolume)
    {
      float curVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      float maxVolume = _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // For example, a stream volume of 6 out of 15 gives 0.4 for both channels.
      volume = curVolume / maxVolume;
    }
    return _soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
  }
  
  public void stop(int streamId)
  {
    try
    {
      _soundPool.stop(streamId);
    }
    catch (Throwable t)
    {}
  }

  public void load(int id, int soundResId)
  {
    _soundPoolMap.put(id, _soundPool.load(_context, soundResId, 1));
  }
}
