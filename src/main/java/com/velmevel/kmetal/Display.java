/*
 * Draws a panel filled in one color with an outline in another, showing a tempo as "<value> BPM"
 * centered inside bounds given by setBounds. The text size is recomputed from the panel height on
 * each setBounds.
 */
package com.velmevel.kmetal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;

import java.text.NumberFormat;

/**
*	Handles and draws display item
* */
public class Display
{

	private Rect _rect = new Rect();
	private Rect _tmpRect = new Rect();
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	protected Display()
	{
		_paint.setColor(0xffbc5d1c);
		_tpaint.setColor(0xffdddfde);
	}

	/*
	*	Changes display bounds
	* */
	protected void setBounds(Rect rect)
	{
		_rect.set(rect);

		// Integer arithmetic: a height of 50 gives 350 / 10 = 35.
		float sz = (_rect.height() * 7) / 10;
		_tpaint.setTextSize(sz);
	}

	/*
	*	Returns display bounds
	* */
	protected Rect getBounds()
	{
		return _rect;
	}

	/*
	* Draws display
	* */
	public void draw(Canvas canvas, float qty)
	{
		try
		{
			// Saving and restoring to this count keeps the clip from affecting later drawing.
			int count = canvas.save();
			canvas.clipRect(_rect, Region.Op.INTERSECT);

			_paint.setColor(0xff293575);
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(_rect, _paint);
			_paint.setColor(0xff210900);
			_paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(_rect, _paint);

			// Locale-aware formatting with at most one fractional digit: 120.0 shows as "120" and
			// 92.5 as "92.5".
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			String val = nf.format(qty);
			val += " BPM";
			_tpaint.getTextBounds(val, 0, val.length(), _tmpRect);
			// Free vertical space; the baseline sits half of it above the bottom. With height 50
			// and size 35, y is 15 and the baseline is 7 px up.
			float y = (_rect.height() - _tpaint.getTextSize());
			canvas.drawText(val, _rect.left + (_rect.width() - _tmpRect.width()) / 2, _rect.bottom - (int)(y / 2), _tpaint);
			canvas.restoreToCount(count);
		}
		catch(Throwable e) {	}
	}
}
