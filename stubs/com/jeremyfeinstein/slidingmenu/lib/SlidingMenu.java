/*
 * Stand-in for the SlidingMenu library, which no registry here serves: a small working
 * replacement written from this app's calls. The content (above) lies over the menu (behind) and
 * slides aside, by a call or by a sideways drag, so that the menu shows.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

public class SlidingMenu extends ViewGroup {

	/**
	 * Only this mode lets a drag slide the menu here. The real library also has TOUCHMODE_MARGIN
	 * (0) and TOUCHMODE_NONE (2). So a mode of 0 allows no drag here, where the real library
	 * allows one from the margin.
	 */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface IDragListener {
		void onDrag();
	}

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private static final int DURATION = 250;

	private View _above = null;
	private View _behind = null;
	private int _touchModeAbove = 0;
	private int _touchModeBehind = 0;
	private boolean _fadeEnabled = false;
	private float _fadeDegree = 0;
	private final Paint _fadePaint = new Paint();
	private IDragListener _dragListener = null;
	private OnOpenedListener _openedListener = null;
	private OnClosedListener _closedListener = null;
	private boolean _open = false;
	private boolean _animating = false;
	private int _from = 0;
	private long _animationStart = 0;
	private int _duration = 0;
	private final int _touchSlop;
	/** Width of the content that stays in view while the menu shows. */
	private final int _margin;
	private boolean _slide = true;
	private boolean _dragging = false;
	private float _downX = 0;
	private float _downY = 0;
	private int _downOffset = 0;

	/** Moves the content from _from to where it belongs, at an even pace over _duration ms. */
	private final Runnable _animation = new Runnable() {
		@Override
		public void run() {
			float done = Math.min(1, (AnimationUtils.currentAnimationTimeMillis() - _animationStart) / (float) _duration);
			setOffset(_from + (int) ((target() - _from) * done));
			_animating = done < 1;
			if (_animating)
				postOnAnimation(this);
			else if (_open && _openedListener != null)
				_openedListener.onOpened();
			else if (!_open && _closedListener != null)
				_closedListener.onClosed();
		}
	};

	public SlidingMenu(Context context) {
		super(context);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		_margin = (int) (48 * getResources().getDisplayMetrics().density);
		_fadePaint.setColor(Color.BLACK);
	}

	public void setContent(View view) {
		_above = view;
		addView(view);
	}

	public void setMenu(View view) {
		_behind = view;
		addView(view, 0);
	}

	public void setTouchModeAbove(int mode) {
		_touchModeAbove = mode;
	}

	public void setTouchModeBehind(int mode) {
		_touchModeBehind = mode;
	}

	public void setFadeEnabled(boolean enabled) {
		_fadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		_fadeDegree = degree;
	}

	public void setDragListener(IDragListener listener) {
		_dragListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		_openedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		_closedListener = listener;
	}

	public boolean isMenuShowing() {
		return _open;
	}

	public void showMenu() {
		showMenu(DURATION);
	}

	public void showMenu(int duration) {
		slideTo(true, duration);
	}

	public void showContent() {
		slideTo(false, DURATION);
	}

	/** The gesture under way does not slide the menu. */
	public void dontSlide() {
		_slide = false;
	}

	private int openOffset() {
		return getWidth() - _margin;
	}

	private int target() {
		return _open ? openOffset() : 0;
	}

	private int offset() {
		return (int) _above.getTranslationX();
	}

	private void setOffset(int offset) {
		_above.setTranslationX(offset);
		invalidate();
	}

	private void slideTo(boolean open, int duration) {
		_open = open;
		_from = offset();
		_animationStart = AnimationUtils.currentAnimationTimeMillis();
		_duration = duration;
		_animating = true;
		removeCallbacks(_animation);
		postOnAnimation(_animation);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		_above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
		_behind.measure(MeasureSpec.makeMeasureSpec(Math.max(width - _margin, 0), MeasureSpec.EXACTLY), h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		_above.layout(0, 0, r - l, b - t);
		_behind.layout(0, 0, _behind.getMeasuredWidth(), b - t);
		if (!_dragging && !_animating)
			setOffset(target());
	}

	/** The menu is dimmed by the fade degree while the content covers it. */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == _behind && _fadeEnabled && openOffset() > 0) {
			_fadePaint.setAlpha((int) (255 * _fadeDegree * (1 - offset() / (float) openOffset())));
			canvas.drawRect(0, 0, getWidth(), getHeight(), _fadePaint);
		}
		return more;
	}

	/**
	 * The children see each event first, so that the dial can call dontSlide. Then a sideways
	 * move past the touch slop starts a drag: the children get a cancel, the content follows the
	 * finger, and on release it settles open or closed, whichever is nearer.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float dx = ev.getX() - _downX;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_slide = true;
				_dragging = false;
				_downX = ev.getX();
				_downY = ev.getY();
				_downOffset = offset();
				break;
			case MotionEvent.ACTION_MOVE:
				if (_dragging) {
					follow(dx);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (_dragging) {
					_dragging = false;
					slideTo(offset() > openOffset() / 2, DURATION);
					return true;
				}
				break;
		}
		super.dispatchTouchEvent(ev);
		int mode = _open ? _touchModeBehind : _touchModeAbove;
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && _slide && mode == TOUCHMODE_FULLSCREEN
				&& Math.abs(dx) > _touchSlop && Math.abs(dx) > Math.abs(ev.getY() - _downY)) {
			_dragging = true;
			_animating = false;
			removeCallbacks(_animation);
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			follow(dx);
		}
		return true;
	}

	private void follow(float dx) {
		setOffset(Math.max(0, Math.min(openOffset(), _downOffset + (int) dx)));
		if (_dragListener != null)
			_dragListener.onDrag();
	}
}
