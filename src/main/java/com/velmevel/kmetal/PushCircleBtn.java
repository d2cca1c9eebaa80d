/*
 * Draws a round push button: drawBack paints an offset shadow disc, a filled circle coloured by
 * _state and a thin outline, and drawFace paints a centred square when _state is 2 or a
 * right-pointing triangle otherwise. Both work on the inherited _rect, _tpaint and _state, and
 * both swallow any Throwable.
 */
package com.velmevel.kmetal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class PushCircleBtn extends PushBtn
{
  protected Path _path = new Path();
  
  @Override
  protected void drawBack(Canvas canvas)
  {
    try
    {
      // Restored at the end so the shared paint keeps its stroke width for whatever draws next.
      float oldSkW = _tpaint.getStrokeWidth();
      float cx = (_rect.left+_rect.right)/2;
      float cy = (_rect.top+_rect.bottom)/2;
      // Radius is half the shorter side: a 200x100 rect gives r 50 and z 2, so the shadow sits 2
      // px down-right with radius 52.
      float r = _rect.width() > _rect.height() ? _rect.height() : _rect.width();
      r /= 2.0f;
      float z = r/25;
      _tpaint.setColor(0x88000000);
      canvas.drawCircle(cx+z, cy+z, 1.04f*r, _tpaint);
      if (_state == 2)
      {
        _tpaint.setColor(0xff278a1d);
        _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
      }
      else if (_state == 1)
      { // down
        _tpaint.setColor(0xff0a5109);
        _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
      }
      else
      { // normal
        _tpaint.setColor(0xff278a1d);
        _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
      }
      canvas.drawCircle(cx, cy, r, _tpaint);
      _tpaint.setStyle(Paint.Style.STROKE);
      // The outline grows with size but stays at least 1 px wide; r 50 gives about 1.67.
      float skW = r/30;
      if (skW < 1f)
        skW = 1;
      _tpaint.setStrokeWidth(skW);
      _tpaint.setColor(0xff210900);
      canvas.drawCircle(cx, cy, r, _tpaint);
      _tpaint.setStrokeWidth(oldSkW);
    }
    catch (Throwable t)
    {}
  }
  
  @Override
  protected void drawFace(Canvas canvas)
  {
    try
    {
      _tpaint.setColor(0xffdddfde);
      _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
      // The icon box is a square a quarter of the width across, centred in _rect: a 200x100 rect
      // at the origin gives a 50x50 box at x 75..125, y 25..75.
      int w = _rect.width()/4;
      int h = _rect.height();
      _textRect.left = _rect.left + (_rect.width()-w)/2;
      _textRect.right = _textRect.left + w;
      _textRect.top = _rect.top + (h-w)/2;
      _textRect.bottom = _textRect.top + w;
      if (_state == 2)
        canvas.drawRect(_textRect, _tpaint);
      else
      {
        int cy = (_textRect.top+_textRect.bottom)/2;
        _path.reset();
        _path.moveTo(_textRect.left, _textRect.top);
        _path.lineTo(_textRect.right, cy);
        _path.lineTo(_textRect.left, _textRect.bottom);
        _path.lineTo(_textRect.left, _textRect.top);
        canvas.drawPath(_path, _tpaint);
      }
    }
    catch (Throwable t)
    {}
  }
  
  protected PushCircleBtn(int id)
  {
    super(id);
  }
}
