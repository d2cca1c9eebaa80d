/*
 * A momentary button: a touch down inside it fires onClick and the click sound at once and shows
 * pressed state 1. Lifting the touch sets state 0, or restores the state held before the press.
 */
package com.velmevel.kmetal;

import android.graphics.Rect;
import android.view.MotionEvent;

public class TapBtn extends PushBtn
{  
  @Override
  protected void setBounds(Rect rect)
  {
    _rect.set(rect);
    // Text size follows the height, so a 90 px tall button gets 10 px text.
    float r = _rect.height()/9.0f;
    _tpaint.setTextSize(r);
  }

  @Override
  public boolean handleTouchEvent(MotionEvent event)
  {
    try
    {
      int action = event.getActionMasked();
      int x = (int) event.getX();
      int y = (int) event.getY();
      switch (action)
      {
      case MotionEvent.ACTION_DOWN:
        if (_rect.contains(x, y))
        {
          if (_listener != null)
            _listener.onClick(_id);
          _oldState = _state;
          _state = 1;
          if (_listener != null)
          {
            _listener.playClick(_id);
            _listener.redraw();
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        // released outside the button: restore the previous state
        if (_state != 1)
          return false;
        if (_rect.contains(x, y))
          _state = 0;
        else
          _state = _oldState;
        if (_listener != null)
          _listener.redraw();
        return true;
      case MotionEvent.ACTION_CANCEL:
        if (_state != 1)
          return false;
        _state = _oldState;
        if (_listener != null)
          _listener.redraw();
        return true;
      default:
        break;
      }
      // Reports the event as handled only while the button is held, so moves during a press are
      // claimed.
      return _state == 1;
    }
    catch (Throwable t)
    {}
    return _state == 1;
  }

  protected TapBtn(int id)
  {
    super(id);
  }
}
