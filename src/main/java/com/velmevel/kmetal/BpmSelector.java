/*
 * Draws a round dial with ten spokes and turns drag gestures around its centre into whole value
 * steps. setBounds must run first, since it fixes the centre and radius that draw, the rotation
 * helpers and getAlpha read. A touch down inside the bounds selects the dial. Each move adds the
 * wrapped angle change to an accumulated angle and to the drawn rotation, and getValue turns that
 * angle into step counts for the listener, with one feedback call per step. Up or cancel clears
 * the selection and the accumulated angle.
 */
package com.velmevel.kmetal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

public class BpmSelector {
	/**
	 * Callbacks to the owner: playFeedback once per step crossed, changeValue on every move with
	 * the signed number of new steps (zero when none), and dontSlideAppMenu at most once per
	 * gesture.
	 */
	public interface BpmSelectorListener {		
		public void playFeedback();
		public void changeValue(float newValue);
		public void dontSlideAppMenu();
	}
	
	private Rect _rect = new Rect();
	private RectF _tmpRect = new RectF();
	private RectF _tmpRectR = new RectF();
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private float _cx = 0.0f;
	private float _cy = 0.0f;
	/**
	 * Drawn rotation in degrees, kept within 0 to 360 and carried over from one gesture to the
	 * next.
	 */
	private float _rotation = 0.0f;
	/**
	 * Number of steps in a full turn; _angleStep is one step in radians, 2π divided by this, and
	 * setValuesOn360 keeps the two in step.
	 */
	private float _valuesOn360 = 20.0f;
	private int _backColor = 0xFF210900;

	private int _foreColor = 0xFF9BABBF;
	private float _r = 0.0f;
	
	private boolean _isSelected = false;
	
	/**
	 * _prevAlpha is the finger angle at the last event, _valueAngle the signed radians turned
	 * since touch down, and _stepsPassed the steps already reported for that angle.
	 */
	private double _startAlpha = 0.0;
	private double _prevAlpha = 0.0;
	private double _valueAngle = 0.0;
	
	private int _stepsPassed = 0;
	private double _angleStep = Math.PI / _valuesOn360;
	
	private BpmSelectorListener _listener = null;
	
	/**
	 * Stays true until dontSlideAppMenu has fired in the current gesture; _oldX and _oldY hold the
	 * touch-down point it is measured from.
	 */
	private boolean _slide = true;
	private float _oldX = 0.0f;
	private float _oldY = 0.0f;

	protected BpmSelector()
	{
		_angleStep = Math.PI * 2 / _valuesOn360;
	}
	
	protected void setListener(BpmSelectorListener listener)
	{
		_listener = listener;
	}
	
	protected void setValuesOn360(float value)
	{
		_valuesOn360 = value;
		_angleStep = Math.PI * 2 / _valuesOn360;
	}
	
	protected void setBackColor(int value)
	{
		_backColor = value;
	}
	
	protected void setBounds(Rect rect)
	{
		_rect.set(rect);
		// Integer division truncates the centre and radius, so a 101-pixel-wide square gives a
		// radius of 50.
		_cx = (_rect.left + _rect.right) / 2;
		_cy = (_rect.top + _rect.bottom) / 2;
		int w = _rect.width();
		int h = _rect.height();
		if( w < h)
			_r = w / 2;
		else
			_r = h / 2;
	}
	
	/**
	 * Rotates (x, y) about the dial centre by angle degrees, which looks clockwise on screen
	 * because y grows downward; rotatePointY gives the matching y.
	 */
	protected float rotatePointX(float x, float y, float angle)
	{
		double a = angle * Math.PI / 180.0;
		return (float)(Math.cos(a) * (x - _cx) - Math.sin(a) * (y - _cy) + _cx);
	}
	
	protected float rotatePointY(float x, float y, float angle)
	{
		double a = angle * Math.PI / 180.0;
		return (float)(Math.sin(a) * (x - _cx) + Math.cos(a) * (y - _cy) + _cy);
	}
	
	public void draw(Canvas canvas)
	{
		try
		{
			_paint.setColor( _foreColor );
			_paint.setStyle( Paint.Style.FILL_AND_STROKE );			
			canvas.drawCircle( _cx, _cy, _r, _paint );

			_paint.setStyle( Paint.Style.STROKE );
			_paint.setColor( 0xFF210900 );
			canvas.drawCircle( _cx, _cy, _r, _paint );

			_paint.setColor( _backColor );					
			_paint.setStyle( Paint.Style.STROKE );
			
			float oldStrokeWidth = _paint.getStrokeWidth();
			float r = _r / 28;
			_paint.setStrokeWidth( r );
			float rr2 = _r * 0.9f;
			canvas.drawCircle( _cx, _cy, rr2, _paint );
			_paint.setStrokeWidth( oldStrokeWidth );
			
			_paint.setStyle( Paint.Style.FILL_AND_STROKE );

			// Each spoke runs from 0.72r to 0.36r from the centre and is 0.06r wide, with ends
			// rounded by half its width.
			float size = rr2 * 4 / 5;
			float innerSize = size / 2;			
			float pi2 = innerSize / 6;
			float pi3 = pi2 / 2;

			_tmpRect.top = _cy - size;
			_tmpRect.bottom = _tmpRect.top + innerSize;

			_tmpRect.left = _cx - pi3;
			_tmpRect.right = _cx + pi3;

			
			// The saved count lets restoreToCount undo the base rotation and all ten turns, so
			// later drawing on the canvas is not rotated.
			int savedState = canvas.save();
			canvas.rotate( _rotation, _cx, _cy);
			for( int i=0; i<10; i++)
			{
				_tmpRectR.set( _tmpRect);
				// Turning before each draw puts the first spoke at _rotation plus 36 degrees;
				// after ten turns the spokes still fill the circle evenly.
				canvas.rotate( 360 / 10, _cx, _cy);
				canvas.drawRoundRect( _tmpRectR, pi3, pi3, _paint);
			}
			canvas.restoreToCount(savedState);
		}catch (Throwable e) {
				
		}
	}

	/**
	 * Returns true while the dial owns the gesture: a down inside the bounds, the moves after it,
	 * and the up or cancel that ends it. Otherwise it returns false, so the event can go
	 * elsewhere.
	 */
	public boolean handleTouchEvent(MotionEvent ev)
	{
		try
		{
			int actionCode = ev.getActionMasked();
			int x = (int)ev.getX();
			int y = (int)ev.getY();
			switch( actionCode)
			{
				case MotionEvent.ACTION_UP:
					if( _isSelected)
					{
						_isSelected = false;
						_valueAngle = 0.0;
						_stepsPassed = 0;
					}
					else return false;
					return true;

				case MotionEvent.ACTION_MOVE:
					if( _isSelected)
					{
						double movedAngle = getAlpha( x, y);
						double angleDelta = movedAngle - _prevAlpha;
						// Keeps the delta within ±π, so crossing the top of the dial does not
						// count as almost a full turn. From 6.2 to 0.1 rad, the raw delta of -6.1
						// becomes about 0.18.
						if( angleDelta > Math.PI)
							angleDelta -= 2*Math.PI;
						else if( angleDelta < -Math.PI)
							angleDelta += 2*Math.PI;
						_prevAlpha = movedAngle;
						_valueAngle += angleDelta;
						// the accumulated angle may stay negative; the drawn rotation goes on from where
						// the last drag left it and only it is wrapped
						double rotationAngle = _rotation * 2*Math.PI / 360 + angleDelta;
						if( rotationAngle < 0)
							rotationAngle += 2*Math.PI;
						if( rotationAngle > 2*Math.PI)
							rotationAngle -= 2*Math.PI;
						_rotation = (float)(rotationAngle * 360 / (2*Math.PI));
						if( null != _listener)
							_listener.changeValue( getValue());
					}
					else return false;
					break;
					
				case MotionEvent.ACTION_CANCEL:					
					if( _isSelected)
					{
						_isSelected = false;
						_valueAngle = 0.0;
						_stepsPassed = 0;
					}
					else return false;
					return true;
				
				case MotionEvent.ACTION_DOWN:					
					// Every down resets selection and slide detection. Only a point inside the
					// bounds starts a drag, and its angle is the reference for the first move.
					_isSelected = false;
					_slide = true;
					if( _rect.contains( x, y) )
					{
						_oldX = x;
						_oldY = y;
						_isSelected = true;
						_startAlpha = getAlpha( x, y);
						_prevAlpha = _startAlpha;
						_valueAngle = 0.0;
						_stepsPassed = 0;
					}
					break;
			}
			return _isSelected;		
		}catch (Throwable e) {
			return _isSelected;			
		}
	}

	/**
	 * Counts the whole steps of accumulated angle not yet reported; the int cast truncates toward
	 * zero, so turning either way needs a full step. With 20 steps per turn (about 0.314 rad
	 * each), an angle of 0.7 with none passed gives 2 steps, two feedback calls and 2.0. A later
	 * angle of 0.75 then gives 0. The returned value works out to the step count.
	 */
	private float getValue()
	{
		int steps = (int)((_valueAngle - _stepsPassed * _angleStep) / _angleStep);
		if( steps == 0)
			return 0.0f;
		if( _listener != null)
		{
			int numberOfClicks = steps < 0 ? -steps : steps;
			int i=0;
			while(i < numberOfClicks)
			{
				// If a feedback call throws, the remaining clicks are skipped, but the steps are
				// still counted as passed.
				try
				{
					_listener.playFeedback();
				} catch (Throwable e) {
					break;
				}
				i++;
			}
		}
		_stepsPassed += steps;
		return (float)(steps * _angleStep * _valuesOn360 / (2 * Math.PI));
	}
	
	/**
	 * Finger angle in radians, clockwise from straight up and within 0 to 2π. Flipping dy makes up
	 * positive, atan covers the upper half, and subtracting π moves the lower half before
	 * wrapping. A point level with the centre gives π/2 to the right, or 3π/2 to the left or at
	 * the centre.
	 */
	private double getAlpha( int x, int y)
	{
		float dx = x - _cx;
		float dy = _cy - y;
		// Any move to the right, or a move whose vertical distance from touch down exceeds its
		// leftward distance, tells the listener not to slide the app menu. A mainly leftward drag
		// does not.
		if( _slide)
		{
			float ddx = x - _oldX;			
			if( ddx <= 0.0f)
			{
				float ddy = y - _oldY;
				if( ddy < 0.0f)
					ddy = -ddy;

				if( ddy > -ddx)
					dontSlideAppMenu();
			}
			else
				dontSlideAppMenu();
		}
		if( dy == 0.0f)
		{
			if( dx > 0.0f)
				return Math.PI / 2;
			return Math.PI * 3 / 2;
		}
		double alpha = Math.atan( dx / dy);
		if( dy < 0.0f)
			alpha -= Math.PI;
		if( alpha < 0)
			alpha += 2*Math.PI;
		if( alpha > 2*Math.PI)
			alpha -= 2*Math.PI;
		return alpha;
	}
	
	private void dontSlideAppMenu()
	{
		_slide = false;
		if( _listener != null)
			_listener.dontSlideAppMenu();
	}
	
	/**
	 * Returns the field itself, so changing it moves the touch area without recomputing the centre
	 * or radius.
	 */
	public Rect getBounds()
	{
		return _rect;
	}

}
