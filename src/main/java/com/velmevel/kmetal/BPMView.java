/*
 * Paints the current tempo as text turned a quarter turn counterclockwise over a filled
 * background, and asks the host DrumPads to show its menu when a tap both starts and ends inside
 * the view. The host is held only weakly through init, so every use goes through activity() and
 * tolerates it being gone. setBPM only stores the value; the new number appears on the next draw.
 * The text size follows the view width in onSizeChanged.
 */
package com.velmevel.kmetal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

public class BPMView extends View
{
    protected Rect _drawRect = new Rect();
    protected Paint _paint = new Paint();
    protected Paint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected WeakReference<DrumPads> _activity = null;
    protected float _bpm = 120;
    protected Rect _tmpRect = new Rect();
    /**
     * True only between an ACTION_DOWN inside the view and the following up or cancel; it makes a
     * tap count only when it starts here.
     */
    private boolean _hitted = false;
	
    public BPMView(Context context)
    {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
	
    public BPMView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
	
    public BPMView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
	
    public void init(DrumPads activity)
    {
        _activity = new WeakReference<DrumPads>(activity);
    }
	
    /**
     * Returns null both before init and after the referenced DrumPads has been collected.
     */
    public DrumPads activity()
    {
        if (_activity == null)
        {
            return null;
        }
        return _activity.get();
    }
	
    @Override
    protected void onDraw(Canvas canvas)
    {
        getDrawingRect(_drawRect);
        drawBackground(canvas);
        drawFace(canvas);
    }
  
    protected void drawBackground(Canvas canvas)
    {
        _paint.setColor(0xff8e689e);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(_drawRect, _paint);
    }
	
    protected void drawFace(Canvas canvas)
    {
        int s = canvas.save();
        _tpaint.setColor(0xff210900);
        // At most one fractional digit, in the default locale: 120 gives "120" and 97.25 gives a
        // one-decimal string.
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(1);
        String bpm = f.format(_bpm) + " BPM";
        _tpaint.getTextBounds(bpm, 0, bpm.length(), _tmpRect);
        // Text height from the bounds of this exact string; it sets how far the baseline is pushed
        // across the width.
        int hh = _tmpRect.height();
        // text is drawn vertically, so coordinates are in the rotated space
        int top = _drawRect.top + hh + (_drawRect.width() - hh) / 2 - _drawRect.left;
        // Becomes minus the screen y where the text starts. Width 60 and text width 100 give left
        // = -160, so the text runs from screen y 160 up to y 60 and reads bottom to top.
        int left = _drawRect.top - _tmpRect.width() - _drawRect.width() + _drawRect.left;
        canvas.rotate(-90);
        canvas.drawText(bpm, left, top, _tpaint);
        // Restores the unrotated matrix so later drawing on this canvas is not turned.
        canvas.restoreToCount(s);
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            int action = event.getActionMasked();
            int x = (int) event.getX();
            int y = (int) event.getY();
            getDrawingRect(_drawRect);
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    _hitted = false;
                    if (_drawRect.contains(x, y))
                    {
                        _hitted = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                {
                    _hitted = false;
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    if (_hitted)
                    {
                        if (_drawRect.contains(x, y))
                        {
                            // Only a gesture that began inside and also ends inside opens the
                            // menu.
                            showSlideMenu();
                        }
                    }
                    _hitted = false;
                    break;
                }
            }
        }
        catch (Throwable e)
        {
        }
        // Always consumes the event, so this view receives the whole gesture, including the up
        // that completes a tap.
        return true;
    }

    private void showSlideMenu()
    {
        try
        {
            DrumPads activity = activity();
            if (activity != null)
            {
                activity.showMenu();
            }
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // w * 2 / 3 is integer division done before the float conversion: width 61 gives 122 / 3 =
        // 40, not 40.67.
        float ts = w * 2 / 3;
        _tpaint.setTextSize(ts);
    }
	
    public void setBPM(float bpm)
    {
        _bpm = bpm;
    }
	
}
