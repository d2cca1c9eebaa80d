/*
 * Push button drawn as a filled circle whose color follows its press state.
 */
package com.velmevel.kmetal;

import android.graphics.Canvas;
import android.graphics.Paint;

public class PlayButton extends PushBtn {

	protected PlayButton(int btnId) {
		super(btnId);
	}

		/**
		 * States 1 and 2 fill with the select color and any other state with the normal color. The
		 * circle is centred in the rect with a radius of half its shorter side, so a 100x60 rect
		 * gives radius 30. The stroke width is set to 2 and then restored for later drawing with
		 * this paint.
		 */
		@Override
		protected void drawBack(Canvas canvas) {
			try {
				final float strokeWidth = _tpaint.getStrokeWidth();
				_tpaint.setStrokeWidth(2);
				if (_state == 2) {
		    		_tpaint.setColor(_selectColor);
		    		_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
				}
				 else if (_state == 1) {
					_tpaint.setColor(_selectColor);
					_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
				}			
				else {
					_tpaint.setColor(_color);
					_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
				}
		    	int left   = _rect.left;
		    	int right  = _rect.right;
		    	int bottom = _rect.bottom;
		    	int top    = _rect.top;
		    	
		    	float cx = (left + right) / 2;
		    	float cy = (top + bottom)  / 2;
		    	int width = _rect.width();
		    	
		    	if (width > _rect.height())
		    		width = _rect.height();
		    
		    	float radius = width / 2.0f;
		    	canvas.drawCircle(cx, cy, radius, _tpaint);				
				_tpaint.setStrokeWidth(strokeWidth);
			}
			catch (Throwable thr) {
			}
		}
}
