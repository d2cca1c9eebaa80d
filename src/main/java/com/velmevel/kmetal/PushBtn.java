package com.velmevel.kmetal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

/**
 * Canvas-drawn toggle button: state 0 is off, 1 held down, 2 on. A release inside toggles it and
 * then tells the listener, so the listener reads isOn() after the toggle.
 */
public class PushBtn
{
  public interface ButtonListener
  {
    void onClick(int btnId);
    void playClick(int btnId);
    void redraw();
  }

  protected int _id = 0;
  protected int _state = 0;
  /**
   * The state before the press, restored when the finger leaves the button or the gesture is
   * cancelled.
   */
  protected int _oldState = 0;
  protected Rect _rect = new Rect();
  protected Rect _textRect = new Rect();
  protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  protected int _color = 0xff3b3b43;
  protected int _selectColor = 0xffb3172a;
  protected ButtonListener _listener = null;
  protected String _text = "";

  public PushBtn(int id)
  {
    _id = id;
  }

  public void setText(String text)
  {
    _text = text;
  }

  public void setListener(ButtonListener listener)
  {
    _listener = listener;
  }

  protected void setBounds(Rect rect)
  {
    _rect.set(rect);
    // Text size is a third of the button height.
    _tpaint.setTextSize(_rect.height() / 3.0f);
  }

  public void draw(Canvas canvas)
  {
    drawBack(canvas);
    drawFace(canvas);
  }

  protected void drawBack(Canvas canvas)
  {
    // Down and on both draw in the select colour.
    _tpaint.setColor(_state == 0 ? _color : _selectColor);
    _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
    canvas.drawRect(_rect, _tpaint);
  }

  protected void drawFace(Canvas canvas)
  {
    // Light text reads on both the dark normal colour and the red select colour.
    _tpaint.setColor(0xffdddfde);
    _tpaint.setStyle(Paint.Style.FILL);
    _tpaint.getTextBounds(_text, 0, _text.length(), _textRect);
    // drawText takes the baseline, so half the text height is added to centre the text vertically.
    canvas.drawText(_text, _rect.centerX() - _textRect.width() / 2,
        _rect.centerY() + _textRect.height() / 2, _tpaint);
  }

  public boolean handleTouchEvent(MotionEvent event)
  {
    int x = (int) event.getX();
    int y = (int) event.getY();
    switch (event.getActionMasked())
    {
    case MotionEvent.ACTION_DOWN:
      // Returning false lets the caller offer the gesture to other views.
      if (!_rect.contains(x, y))
        return false;
      _oldState = _state;
      _state = 1;
      if (_listener != null)
      {
        // The click plays on press, before any toggle.
        _listener.playClick(_id);
        _listener.redraw();
      }
      return true;
    case MotionEvent.ACTION_UP:
      // An up with no press on this button is not ours.
      if (_state != 1)
        return false;
      boolean inside = _rect.contains(x, y);
      if (inside)
        _state = (_oldState == 2) ? 0 : 2;
      else
        _state = _oldState;
      if (_listener != null)
      {
        // Only a release inside the button calls onClick; a cancel never does.
        if (inside)
          _listener.onClick(_id);
        _listener.redraw();
      }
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
    // Returns true while the button is held, so the caller keeps sending this gesture's events.
    return _state == 1;
  }

  public boolean isOn()
  {
    return _state == 2;
  }

  public void switchOn()
  {
    _state = 2;
  }

  public void switchOff()
  {
    _state = 0;
  }
}
