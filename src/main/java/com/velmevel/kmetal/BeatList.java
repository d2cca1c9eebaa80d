/*
 * Keeps a vertically scrolling list of strings with one optional selection, drawn by a host into
 * bounds that the host supplies. The host calls init to size rows from the display, then
 * setBounds, then addItem; it forwards touches to handleTouchEvent and calls draw when asked
 * through IRedraw.postRedraw. A drag beyond a threshold scrolls the list, and on release a
 * Scroller fling is advanced by a 15 ms background timer through scrollTo. A tap with no scrolling
 * selects a row by asking the host, which may refuse or is notified of the change.
 */
package com.velmevel.kmetal;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.VelocityTrackerCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BeatList
{
    /**
     * Runs on the Timer's own background thread; onTimerScroll is synchronized with startScroll
     * and stopScroll.
     */
    class TimeScrollWorker extends TimerTask
    {
        @Override
        public void run()
        {
            onTimerScroll();
        }
    }

    /**
     * Host callbacks: canChangeBeat may veto a tap selection, dirtyBeatDlg is called on a veto,
     * onBeatChanged receives the new index (or -1), and postRedraw requests a repaint.
     */
    public interface IRedraw
    {
        boolean canChangeBeat();
        void dirtyBeatDlg();
        void onBeatChanged(int sel);
        void postRedraw();
    }

    protected Rect _bounds = new Rect();
    protected Rect _tmpRect = new Rect();
    protected Rect _textRect = new Rect();
    protected int _firstVisibleItem = 0;
    /**
     * Pixel offset of the list content at the top of the bounds, kept within 0.._maxScrollY by
     * scrollTo.
     */
    protected int _scrollY = 0;
    protected int _maxY  = 0;
    /**
     * Total content height minus bounds height, floored at 0; see initScroll.
     */
    protected int _maxScrollY = 0;
    protected int _itemHeight = 0;
    protected int _itemPadding = 0;
    protected float _stroke = 1.0f;
    protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected int _oldX = 0;
    protected int _oldY = 0;
    protected boolean _isSelected = false;
    protected boolean _isMovedByX = false;
    protected VelocityTracker _velocityTracker = null;
    protected WeakReference<IRedraw> _redraw = null;
    protected boolean _isScrolling = false;
    /**
     * Vertical finger travel in pixels needed before a gesture turns into scrolling.
     */
    protected int _scrollDelta = 20;
    protected int _startScrollY = 0;
    protected float _maxVelocity = 10.0f;
    /**
     * Fling speed in pixels per second, sign-flipped so that a positive value increases _scrollY.
     */
    protected int _velocity = 0;
    protected int _activePointerId = 0;
    protected Scroller _scroller = null;
    protected boolean _isTablet = false;
    /**
     * Non-null only while a fling is animating; an ACTION_UP during that time is not treated as a
     * tap.
     */
    private Timer _timer = null;
    private ArrayList<String> _items = new ArrayList<String>();
    /**
     * Index into _items, or -1 for no selection.
     */
    private int _selectedItem = -1;
	
    public BeatList(IRedraw redraw)
    {
        _redraw = null;
        if (redraw != null)
        {
            _redraw = new WeakReference<IRedraw>(redraw);
        }
    }

    public int getItemsCount()
    {
        return _items.size();
    }

    public void clearList()
    {
        try
        {
            _items.clear();
            _maxScrollY = 0;
            _scrollY = 0;
            _selectedItem = -1;
        }
        catch (Throwable e)
        {
        }
    }

    public String getSelection()
    {
        if (_selectedItem < 0)
        {
            return null;
        }
        try
        {
            // getSelection returns null both for no selection and for an index beyond the current
            // list.
            final int count = _items.size();
            if (_selectedItem >= count)
            {
                return null;
            }
            return _items.get(_selectedItem);
        }
        catch (Throwable e)
        {
        }
        return null;
    }
	
    public void addItem(String text)
    {
        if (text == null)
        {
            return;
        }
        _items.add(text);
        initScroll();
    }
	
    /**
     * Content height minus the visible height. With 10 rows of 50 px in 300 px bounds the limit is
     * 200; with 4 rows it would be -100, so it becomes 0. The current _scrollY is not re-clamped
     * here.
     */
    private void initScroll()
    {
        _maxScrollY = _items.size() * _itemHeight;
        _maxScrollY -= _bounds.height();
        if (_maxScrollY < 0)
        {
            _maxScrollY = 0;
        }
    }

    public void init(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int sizeX = point.x;
        int sizeY = point.y;
        // Sizes come from the larger screen side. At 1920 px: scroll threshold 68, maximum
        // velocity 5760 px/s and row height 96.
        int largest = (sizeX <= sizeY) ? sizeY : sizeX;
        _scrollDelta = largest / 28;
        _maxVelocity = largest * 3;
        _itemHeight = largest / 20;
        // Must run before any touch or fling, because startScroll and stopScroll use _scroller
        // without a null check.
        _scroller = new Scroller(activity);
        _tpaint.setColor(0xff210900);
    }

    public void draw(Canvas canvas)
    {
        try
        {
            int s = canvas.save();
            canvas.clipRect(_bounds);
            drawBack(canvas);
            drawFace(canvas);
            // The clip covers only the background and rows; it is restored before the frame so the
            // frame stroke is not cut at the edges.
            canvas.restoreToCount(s);
            drawFrame(canvas);
        }
        catch (Throwable e)
        {
        }
    }
	
    protected void drawBack(Canvas canvas)
    {
        try
        {
            _tpaint.setColor(0xff3b3b43);
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(_bounds, _tpaint);
            _tpaint.setColor(0xff210900);
            _tpaint.setStyle(Style.STROKE);
            canvas.drawRect(_bounds, _tpaint);
        }
        catch (Throwable e)
        {
        }
    }
	
    protected void drawFrame(Canvas canvas)
    {
        try
        {
            // _tpaint is shared with the row text, so its stroke width is saved and put back after
            // the frame.
            float stroke = _tpaint.getStrokeWidth();
            _tpaint.setStrokeWidth(_stroke);
            _tpaint.setColor(0xff210900);
            _tpaint.setStyle(Style.STROKE);
            canvas.drawRect(_bounds, _tpaint);
            _tpaint.setStrokeWidth(stroke);
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * top walks rows in content coordinates. With rows of 50, _scrollY 120 and a bounds height of
     * 200, rows 0 and 1 are skipped, rows 2..6 are drawn at y -20..180, and the loop stops once
     * top reaches 350, past 320.
     */
    protected void drawFace(Canvas canvas)
    {
        int top = 0;
        final int itemsCount = _items.size();
        final int bh = _bounds.height();
        for (int i = 0; i < itemsCount; ++i)
        {
            if (top + _itemHeight >= _scrollY)
            {
                drawItem(canvas, i, top - _scrollY);
            }
            top += _itemHeight;
            if (top > _scrollY + bh)
            {
                break;
            }
        }
    }
    
    protected void drawItem(Canvas canvas, int item, int y)
    {
        try
        {
            _tmpRect.left = _bounds.left;
            _tmpRect.right = _bounds.right;
            _tmpRect.top = _bounds.top + y;
            _tmpRect.bottom = _tmpRect.top + _itemHeight;
            // Selection takes precedence over striping; unselected even rows draw no fill and show
            // the background.
            if (item == _selectedItem)
            {
                _paint.setColor(0xffb3172a);
                _paint.setStyle(Style.FILL_AND_STROKE);
                canvas.drawRect(_tmpRect, _paint);
            }
            else
            {
                if (item % 2 != 0)
                {
                    _paint.setColor(0xff5e5e5e);
                    _paint.setStyle(Style.FILL_AND_STROKE);
                    canvas.drawRect(_tmpRect, _paint);
                }
            }
            _tpaint.setStyle(Style.FILL_AND_STROKE);
            String text = _items.get(item);
            _tpaint.setColor(0xffdddfde);
            _tpaint.getTextBounds(text, 0, text.length(), _textRect);
            // Centres the text horizontally; the baseline sits vDelta above the row bottom, which
            // centres the text's measured height vertically.
            final int hDelta = (_tmpRect.width() - _textRect.width()) / 2;
            final int vDelta = (_itemHeight - _textRect.height()) / 2;
            canvas.drawText(text, _tmpRect.left + hDelta, _tmpRect.top
                + _itemHeight - vDelta, _tpaint);
        }
        catch (Throwable e)
        {
        }
    }

    public void setBounds(Rect bounds)
    {
        _bounds.set(bounds);
        final int lineHeight = _bounds.width();
        if (_isTablet)
        {
            // _itemHeight must already hold the init value, since the text size, padding and
            // stroke below are all derived from it.
            _itemHeight = _itemHeight * 3 / 5;
        }
        // Row 96 gives text size 1632 / 30 = 54; the stroke is 96 / 40 = 2.4, halved on tablets,
        // never below 1.
        _tpaint.setTextSize(_itemHeight * 17 / 30);
        if (_isTablet)
        {
            _itemPadding = _itemHeight / 18;
        }
        else
        {
            _itemPadding = _itemHeight / 15;
        }
        _stroke = _itemHeight / 40.0f;
        if (_isTablet)
        {
            _stroke /= 2;
        }
        if (_stroke < 1.0f)
        {
            _stroke = 1.0f;
        }
        // Recomputes the scroll limit because the visible height may have changed.
        initScroll();
    }
    
    public void scrollTo(int y)
    {
        int oldScroll = _scrollY;
        _scrollY = y;
        if (_scrollY < 0)
        {
            _scrollY = 0;
        }
        if (_scrollY > _maxScrollY)
        {
            _scrollY = _maxScrollY;
        }
        // Unchanged after clamping, so no redraw is requested; this path is also reached from the
        // timer thread during a fling.
        if (oldScroll == _scrollY)
        {
            return;
        }
        IRedraw redraw = (_redraw != null) ? _redraw.get() : null;
        if (redraw != null)
        {
            redraw.postRedraw();
        }
    }
    
    /**
     * When the lifted pointer was the active one, tracking moves to the other of the first two
     * pointers. The drag origin and start scroll are rebased so the list does not jump, and
     * velocity samples are cleared.
     */
    private void onSecondaryPointerUp(MotionEvent ev)
    {
        int pointerIndex = 0;
        int action = ev.getActionIndex();
        int pointerId = ev.getPointerId(action);
        if (pointerId == _activePointerId)
        {
            if (action == 0)
            {
                pointerIndex = 1;
            }
            else
            {
                pointerIndex = 0;
            }              
            _oldX = (int) ev.getX(pointerIndex);
            _oldY = (int) ev.getY(pointerIndex);
            _startScrollY = _scrollY;
            _activePointerId = ev.getPointerId(pointerIndex);
            if (_velocityTracker != null)
            {
                _velocityTracker.clear();
            }
        }
    }
    
    /**
     * Returns true only while the current gesture started inside the bounds, so touches that begin
     * outside are left to the host.
     */
    public boolean handleTouchEvent(MotionEvent event)
    {
        if (_velocityTracker == null)
        {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(event);
        int action = event.getActionMasked();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action)
        {
			case MotionEvent.ACTION_DOWN:
			{
                _isScrolling = false;
                _isSelected = false;
                _isMovedByX = false;
				// Remembers the down point; a later tap selects at this point, not where the
				// finger lifts.
				if (_bounds.contains(x, y))
				{
					_isSelected = true;
					_oldX = x;
					_oldY = y;
					_activePointerId = event.getPointerId(MotionEventCompat.getActionIndex(event));
					_startScrollY = _scrollY;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
                if (!_isSelected)
                {
                    return false;
                }
				_isSelected = false;
				_isScrolling = false;
				_isMovedByX = false;
				if (_velocityTracker != null)
				{
                    _velocityTracker.recycle();
                    _velocityTracker = null;
				}
				return true;
			}
			case MotionEvent.ACTION_MOVE:
			{
                if (!_isSelected)
                {
                    return false;
                }
				y = (int) event.getY(Math.max(0, event.findPointerIndex(_activePointerId)));
				int dy = y - _oldY;
				dy = dy < 0 ? -dy : dy;
				// Once the vertical travel from the down point exceeds _scrollDelta, the rest of
				// the gesture scrolls and can no longer become a tap.
				if (dy > _scrollDelta)
				{
					_isScrolling = true;
				}
				if (_isScrolling)
				{
					_velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
					_velocity = (int) VelocityTrackerCompat
							.getYVelocity(_velocityTracker,
                                          _activePointerId);
					_velocity = -_velocity;
					// Finger movement is inverted into scroll: start 100, down at y 500, now at
					// 420 gives 180, so moving up shows later rows.
					int s = _startScrollY + _oldY - y;
                    scrollTo(s);
				}
				else
				{
					int dx = x - _oldX;
					dx = dx < 0 ? -dx : dx;
					// Horizontal travel of a full row height or more cancels the tap.
					if (dx >= _itemHeight)
					{
						_isMovedByX = true;
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
                if (!_isSelected)
                {
                    return false;
                }
				boolean isHit = false;
				if (_isScrolling)
				{
					int s = _startScrollY + _oldY - y;
                    scrollTo(s);
                    startScroll();
				}
				else
				{
					// A tap also needs no fling in progress; in either case stopScroll halts any
					// running fling.
					if (_timer == null && !_isMovedByX)
					{
						isHit = true;
					}
					stopScroll();
				}
				_isScrolling = false;
				if (_velocityTracker != null)
				{
                    _velocityTracker.recycle();
                    _velocityTracker = null;
				}
				if (isHit)
				{
					hit(_oldX, _oldY);
				}
				_isMovedByX = false;
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
            {
                if (!_isSelected)
                {
                    return false;
                }
                // Pointer changes matter only while scrolling; otherwise they are not consumed.
                if (!_isScrolling)
                {
                    return false;
                }
                onSecondaryPointerUp(event);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                if (!_isSelected)
                {
                    return false;
                }
                if (!_isScrolling)
                {
                    return false;
                }
                // A new finger becomes the active pointer, and the drag restarts from its position
                // at the current scroll.
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                _oldX = (int) event.getX(pointerIndex);
                _oldY = (int) event.getY(pointerIndex);
                _startScrollY = _scrollY;
                _activePointerId = event.getPointerId(pointerIndex);
                break;
            }
        }
        if (_isSelected)
        {
            return true;
        }
        return false;
    }
    
	private void startTimer()
	{
		stopTimer();
		// Daemon timer with no delay and a 15 ms period; any previous timer is cancelled first so
		// only one runs.
		_timer = new Timer(true);
		TimeScrollWorker action = new TimeScrollWorker();
		_timer.schedule(action, 0, 15);
	}
    
	private void stopTimer()
	{
		if (_timer == null)
		{
			return;
		}
		_timer.cancel();
		_timer.purge();
		_timer = null;        
	}
    
	protected synchronized void startScroll()
	{
        // Flings from the current offset with the negated release velocity, bounded to
        // 0.._maxScrollY.
        _scroller.fling(0, _scrollY, 0, _velocity, 0, 0, 0, _maxScrollY);
		startTimer();
	}
    
	protected synchronized void stopScroll()
	{
		stopTimer();
		if (!_scroller.isFinished())
		{
            _scroller.forceFinished(true);
		}
	}

	protected synchronized void onTimerScroll()
	{
		// Stops the timer once the fling ends; scrollTo also clamps every step of it.
		if (_scroller.isFinished())
		{
			stopScroll();
			return;
		}
		boolean more = _scroller.computeScrollOffset();
		int y = _scroller.getCurrY();
        scrollTo(y);
		if (!more)
		{
			stopScroll();
		}
	}
    
	protected void hit(int x, int y)
	{
		if (!_bounds.contains(x, y))
		{
			return;
		}
		int top = 0;
        // Converts the touch y into content coordinates. With bounds top 200, touch 330, _scrollY
        // 120 and rows of 50 this is 250, which selects row 4 (content 200..250).
        final int scrollY = y + _scrollY - _bounds.top;
        final int itemsCount = _items.size();
        final int bh = _bounds.height();
        for (int i = 0; i < itemsCount; ++i)
		{
			if (top + _itemHeight >= scrollY)
			{
                setSelection(i);
				break;
			}
			top += _itemHeight;
			if (top > _scrollY + bh)
			{
				break;
			}
		}
	}
    
	public void setSelection(int sel)
	{
        try
        {
            // Tap selection goes through the host: on a veto only dirtyBeatDlg is called and the
            // selection stays. The index is not range-checked, and if no host was given the
            // failure is swallowed.
            IRedraw redraw = _redraw.get();
            if (redraw == null)
            {
                return;
            }
            boolean canChangeBeat = redraw.canChangeBeat();
            if (!canChangeBeat)
            {
                redraw.dirtyBeatDlg();
                return;
            }
            _selectedItem = sel;
            redraw.postRedraw();
            redraw.onBeatChanged(_selectedItem);
        }
        catch (Throwable e)
        {
        }
	}
    
	public void setSelection(String beat)
	{
        try
        {
            // Matches the first row with an exactly equal string; with no match the host is still
            // notified with -1. A null beat clears the selection without notifying. The host's
            // canChangeBeat is not consulted here.
            _selectedItem = -1;
            if (beat == null)
            {
                _selectedItem = -1;
                return;
            }
            int itemsCount = _items.size();
            for (int i = 0; i < itemsCount; ++i)
            {
                String item = _items.get(i);
                if (item != null && beat.compareTo(item) == 0)
                {
                    _selectedItem = i;
                    break;
                }
            }
            IRedraw redraw = _redraw.get();
            if (redraw == null)
            {
                return;
            }
            redraw.postRedraw();
            redraw.onBeatChanged(_selectedItem);
        }
        catch (Throwable e)
        {
        }
    }
 	
    /**
     * Sets _scrollY directly, not through scrollTo, so no redraw is posted. Selected row 8 with
     * rows of 50, a height of 200 and scroll 0 puts its bottom at 450, so _scrollY becomes 250.
     */
    public void makeSelectionVisible()
    {
        try
        {
            int top = 0;
            final int itemsCount = _items.size();
            final int bh = _bounds.height();
            for (int i = 0; i < itemsCount; ++i)
            {
                if (_selectedItem == i)
                {
                    if (top < _scrollY)
                    {
                        _scrollY = top;
                        return;
                    }
                    if (top + _itemHeight > _scrollY + bh)
                    {
                        _scrollY = top + _itemHeight - bh;
                    }
                    return;
                }
                top += _itemHeight;
            }
        }
        catch (Throwable e)
        {
        }
    }
}
