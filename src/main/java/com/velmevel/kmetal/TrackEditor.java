/*
 * A scrolling grid editor for a drum loop, where each row is one position of a takt and five
 * columns are channels. setBounds derives the cell geometry from the view width, and initScroll
 * turns the current takt and position into a pixel scroll offset. draw walks the takts from the
 * top and paints only the visible rows; as it goes, it records the first visible row as the
 * current takt and position. Touch input either scrolls the grid, with a fling driven by a
 * Scroller on a Timer, or on a tap cycles one sample through hit, hitTakt and hitBar. During
 * playback a second timer only posts redraws, and draw derives the scroll offset from elapsed time
 * in syncScroll. Both timers share the single _timer field, so starting one cancels whichever is
 * running. Edits and touches are ignored while playing.
 */
package com.velmevel.kmetal;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.VelocityTrackerCompat;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Expected call order: init creates the Scroller and display-based thresholds, so it must come
 * before any fling. setTablet must come before setBounds, because the layout branches on it.
 * setBeat and setBounds both end in initScroll, so their relative order does not matter.
 */
public class TrackEditor {

    /**
     * Width left after the label margin is split evenly into this many sample columns.
     */
    protected static final int CHANNELS_COUNT = 5;

    /**
     * _rct is the one rounded rect reused for every sample cell, moved one column at a time.
     * _tmpRect serves as scratch for the play band and for text bounds.
     */
    protected Rect _bounds = new Rect();
    protected RectF _rct = new RectF();
    protected Rect _tmpRect = new Rect();
    protected Player.EditLoop _beat = null;

    protected int _firstVisibleTakt = 0;

    /**
     * Pixel offset of the content that sits at the view top. scrollTo clamps it to 0.._maxScrollY,
     * but initScroll and syncScroll assign it directly.
     */
    protected int _scrollY = 0;

    /**
     * _maxY adds one view height to the content height so the last takt can reach the top. That
     * makes _maxScrollY equal to the content height itself. Example: 4 takts of 640 px in an 800
     * px view gives _maxY 3360 and _maxScrollY 2560.
     */
    protected int _maxY = 0;
    protected int _maxScrollY = 0;

    protected int _marginLeft = 0;
    protected int _sampleWidth = 0;
    protected int _sampleHeight = 0;

    protected int _samplePadding = 0;

    protected float _r = 1;
    protected float _stroke = 1;

    protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * These serve as input to initScroll and as output of draw, which overwrites them with the
     * first visible takt and row on every frame.
     */
    protected int _currentTakt = 0;
    protected int _currentPosition = 0;
    /**
     * True when the top visible row is partly scrolled above the view top; setPlayerPosition then
     * starts from the following row.
     */
    protected boolean _isAfterPos = false;

    protected int _oldX = 0;
    protected int _oldY = 0;
    protected boolean _isSelected = false;
    protected boolean _isMovedByX = false;

    protected VelocityTracker _velocityTracker = null;

    protected WeakReference<IRedraw> _redraw = null;

    protected boolean _isScrolling = false;
    /**
     * Vertical drag distance in pixels that turns a touch into a scroll; init replaces the default
     * of 20.
     */
    protected int _scrollDelta = 20;
    protected int _startScrollY = 0;

    /**
     * Velocity cap in pixels per second passed to the VelocityTracker.
     */
    protected float _maxVelocity = 10;
    protected int _velocity = 0;
    protected int _activePointerId = 0;
    protected Scroller _scroller = null;

    /**
     * Player start time in uptime milliseconds and the scroll offset matching it; syncScroll
     * extrapolates from this pair.
     */
    private long _startTime = 0;
    private int _startScroll = 0;

    private Timer _timer = null;
    private boolean _isPlaying = false;

    protected boolean _isTablet = false;

    /**
     * Dirty flag, set by any sample or takt edit and cleared by setBeat.
     */
    protected boolean _isChanged = false;

    /**
     * Clipboard takt filled by copyTakt and written back by pasteTakt.
     */
    protected Player.EditTakt _clipTakt = null;

    public TrackEditor(IRedraw redraw){
        _redraw = null;
        if(redraw != null){
            _redraw = new WeakReference<IRedraw>(redraw);
        }
    }

    /**
     * Uses the larger display side so both thresholds are the same in either orientation. Example:
     * 1920x1080 gives _scrollDelta 68 and _maxVelocity 5760.
     */
    public void init(Activity activity){
        android.view.Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;

        int max = width > height ? width : height;

        _scrollDelta =  max / 28;
        _maxVelocity =  max * 3;

        _scroller = new Scroller(activity);

        _tpaint.setColor(0xffdddfde);
    }

    /**
     * Example for a 1080 px wide phone view: margin 60, column width 1020/5 = 204, row height 163,
     * text size 1793/30 = 59, padding 14, corner radius 10.2, stroke 4.86. On a tablet, rows are
     * 102 px, padding is 11 and the stroke is halved to 2.43.
     */
    public void setBounds(Rect bounds){
        _bounds.set(bounds);

        _marginLeft = _bounds.width() / 18;

        int w = (_bounds.width() - _marginLeft) / CHANNELS_COUNT;
        _sampleWidth = w;

        if(_isTablet){
            _sampleHeight = w / 2;
        } else {
            _sampleHeight = w * 4 / 5;
        }

        _tpaint.setTextSize(_sampleHeight * 11 / 30);

        if(_isTablet){
            _samplePadding = _sampleWidth / 18;
        } else {
            _samplePadding = _sampleWidth / 14;
        }

        _r = _sampleWidth / 20.0f;
        _stroke = _sampleWidth / 42.0f;

        if(_isTablet){
            _stroke = _stroke / 2.0f;
        }

        // Keeps outlines at least one pixel wide on small views.
        if(_stroke < 1)
            _stroke = 1;

        // Row height may have changed, so the scroll offset and range are rebuilt from the current
        // takt and position.
        initScroll();
    }

    /**
     * Places the current row at the view top, without clamping. Example: 16 positions of 163 px
     * make a 2608 px takt; takt 2, position 5 gives 5216 + 815 = 6031.
     */
    protected void initScroll(){
        if(_beat == null){
            _scrollY = 0;
            _maxY = 0;
            _maxScrollY = 0;
        } else {
            int taktsCount = _beat.getTaktsCount();
            int taktLen = _beat.getTaktLen() * _sampleHeight;
            int height = _bounds.height();
            _maxY = taktLen * taktsCount + height;
            _maxScrollY = _maxY - height;

            _scrollY = _currentTakt * taktLen + _currentPosition * _sampleHeight;
        }
    }

    /**
     * Resets to the first row and clears the dirty flag, so a freshly loaded loop counts as
     * unchanged.
     */
    protected void setBeat(Player.EditLoop loop){
        _beat = loop;
        _currentPosition = 0;
        _currentTakt = 0;
        _isChanged = false;
        initScroll();
    }

    public void setBeatChanged(boolean ch){
        _isChanged = ch;
    }

    public boolean isChanged(){
        return _isChanged;
    }

    public boolean isPlaying(){
        return _isPlaying;
    }

    /**
     * Any exception, including a missing host, aborts the frame silently.
     */
    protected void draw(Canvas canvas){
        try{
        if(_beat == null){
            return;
        }

        if(_isPlaying){
            syncScroll();
        }

        int taktsCount = _beat.getTaktsCount();
        int taktLen = _beat.getTaktLen() * _sampleHeight;

        // Content coordinate of the view bottom, used to stop drawing below it.
        int bottomPos = _scrollY + _bounds.height();

        int currentY = 0;
        boolean isCurrentFound = false;

        // Paints the highlight band one row high at canvas y 0, which the row drawn at the view
        // top occupies.
        drawPlayBar(canvas, 0);

        // Takes the same host lock as syncScroll, so drawing and the time-based scroll update do
        // not interleave.
        synchronized (_redraw.get().getSync()) {


            for (int i = 0; i < taktsCount; i++) {

                int ty = currentY + taktLen;

                // Takts whose bottom edge is at or above the scroll offset are skipped entirely.
                if (ty > _scrollY) {
                    // the first visible takt becomes the current one
                    if (!isCurrentFound) {
                        _currentTakt = i;
                        drawTakt(canvas, i, currentY, bottomPos, true);
                        isCurrentFound = true;
                    } else {
                        drawTakt(canvas, i, currentY, bottomPos, false);
                    }
                }

                // The test runs after drawing, so the takt that crosses the view bottom is still
                // drawn before the loop stops.
                if (ty > bottomPos)
                    break;

                currentY = ty;
            }
        }
        } catch(Throwable e){
        }
    }


    /**
     * Converts view coordinates into content coordinates: x is measured from the first column and
     * y has the scroll offset added. Example: _bounds.top 100, _scrollY 500 and touch y 300 give
     * 700. Taps on the label margin are ignored.
     */
    protected void hit(int x, int y){
        try{
        if(_beat == null){
            return;
        }

        if(_isPlaying){
            return;
        }

        x -= (_bounds.left + _marginLeft);
        if(x < 0)
            return;

        int taktsCount = _beat.getTaktsCount();
        int taktLen = _beat.getTaktLen() * _sampleHeight;

        int bottomPos = _scrollY + _bounds.height();
        y += _scrollY - _bounds.top;
        if(y < 0){
            return;
        }

        int currentY = 0;
        int taktIndex = -1;
        // If the scan passes the view bottom without reaching y, taktIndex stays -1 and the tap is
        // dropped.
        for (int i = 0; i < taktsCount; i++) {
            int ty = currentY + taktLen;
            if (ty > y) {
                taktIndex = i;
                break;
            } else {
                if (ty > bottomPos)
                    break;
                currentY = ty;
            }
        }

        if(taktIndex < 0){
            return;
        }

        hitTakt(x, y, taktIndex, currentY);
        } catch(Throwable e){
        }
    }

    /**
     * Repeats the scan row by row from the takt top. Example: a takt top of 2608, rows of 163 and
     * y 3000 give row bottoms 2771, 2934 and 3097, so the tap lands on row 2.
     */
    protected void hitTakt(int x, int y, int taktIndex, int currentY){
        Player.EditTakt takt = _beat.getTakt(taktIndex);
        if(takt == null){
            return;
        }
        int barCounts = _beat.getTaktLen();
        int bar = -1;
        for(int i = 0; i < barCounts; i++){
            int ty = currentY + _sampleHeight;
            if(ty > y){
                bar = i;
                break;
            } else {
                currentY =  ty;
            }
        }
        if(bar < 0){
            return;
        }

        hitBar(takt, bar, x);
    }


    /**
     * Integer division picks the column. Example: x 450 with 204 px columns gives column 2, which
     * is channel 1. Columns past the fifth map to -1 and are ignored.
     */
    protected void hitBar(Player.EditTakt takt, int position, int x){
        int col = x / _sampleWidth;
        int channel = channelByCol(col);
        if(channel < 0){
            return;
        }

        // cycles the sample value: 0 -> 2 -> 1 -> 0, channel 0 also passes through 3
        int value = takt.getSampleValue(position, channel);
        int newValue = 0;
        if(value == 0){
            newValue = 2;
        } else if(value == 2){
            newValue = 1;
        } else if(value != 3 && channel == 0){
            newValue = 3;
        }
        // The new value can be 0. The host redraws and is asked to play the channel with that
        // value either way.
        takt.setSample(position, channel, newValue);
        _isChanged = true;

        IRedraw redraw =  _redraw.get();
        redraw.postRedraw();
        redraw.playSound(channel, newValue);
    }

    /**
     * Columns are laid out as channels 3, 2, 1, 0, 4, the same order drawBar paints them.
     */
    protected int channelByCol(int col){
        switch (col){
            case 0:
                return 3;
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 0;
            case 4:
                return 4;
        }
        return -1;
    }


    /**
     * currentY is the takt top in content coordinates and advances one row height per position.
     */
    protected void drawTakt(Canvas canvas, int index, int currentY, int bottomPos, boolean isCurrent){
        Player.EditTakt takt = _beat.getTakt(index);
        if(takt == null){
            return;
        }

        int barCounts = _beat.getTaktLen();

        boolean isCurrentFound = false;

        for(int bar = 0; bar < barCounts; bar++){

            int ty = currentY + _sampleHeight;

            // The first row whose bottom is below the scroll offset becomes _currentPosition, but
            // only inside the current takt; when its top is scrolled past, play starts after it.
            if(ty > _scrollY) {
                if(isCurrent && !isCurrentFound){
                    _currentPosition = bar;
                    if(currentY < _scrollY)
                        _isAfterPos = true;
                    else
                        _isAfterPos = false;
                    isCurrentFound = true;
                }
                drawBar(canvas, takt, bar, currentY, index);
            }

            currentY += _sampleHeight;
            // Stops once a row top passes the view bottom, so at most one partly hidden row is
            // drawn below.
            if(currentY > bottomPos)
                break;
        }
    }

    protected void drawPlayBar(Canvas canvas, int currentY){
        _tmpRect.left = _bounds.left;
        _tmpRect.right = _bounds.right;
        _tmpRect.top = currentY;
        _tmpRect.bottom = currentY + _sampleHeight;

        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        _paint.setColor(0xff7e9aac);

        canvas.drawRect(_tmpRect, _paint);
    }


    /**
     * Converts content y to screen y. Example: row top 2771, scroll 2600 and bounds top 100 give
     * 271.
     */
    protected void drawBar(Canvas canvas, Player.EditTakt takt, int position, int currentY, int index){

        int currentYS = currentY - _scrollY + _bounds.top;
        int currentX = _bounds.left + _marginLeft;

        float oldStroke = _paint.getStrokeWidth();
        // beat marker every fourth position
        if( (position != 0) && (position % 4 == 0) ){

            // A circle in the label margin, centred horizontally at half the margin, with a radius
            // of margin/5; the intro takt gets a different outline colour.
            int circleHalfWidth = _marginLeft;
            int cx = _bounds.left + circleHalfWidth/2;
            int cy = currentYS + _sampleHeight/2;
            int radius = circleHalfWidth / 5;
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _paint.setColor(0xff949086);
            canvas.drawCircle(cx, cy, radius, _paint);
            _paint.setStyle(Paint.Style.STROKE);
            if(takt != _beat._intro){
                _paint.setColor(0xff210900);
            } else {
                _paint.setColor(0xfffa65f1);
            }
            _paint.setStrokeWidth(_stroke);
            canvas.drawCircle(cx, cy, radius, _paint);

            // Restores the caller's stroke width, since the same Paint is shared with drawSample
            // and the text.
            _paint.setStrokeWidth(oldStroke);
        }

        int left = currentX + _samplePadding;
        int top = currentYS + _samplePadding;

        // The cell is inset by the padding on every side; each following channel shifts it right
        // by one column width.
        _rct.set(left, top, left + _sampleWidth - _samplePadding*2, top + _sampleHeight - _samplePadding*2);

        drawSample(canvas, oldStroke, takt.getSampleValue(position, 3));

        _rct.left += _sampleWidth;
        _rct.right += _sampleWidth;
        drawSample(canvas, oldStroke, takt.getSampleValue(position, 2));

        _rct.left += _sampleWidth;
        _rct.right += _sampleWidth;
        drawSample(canvas, oldStroke, takt.getSampleValue(position, 1));


        _rct.left += _sampleWidth;
        _rct.right += _sampleWidth;
        drawSample(canvas, oldStroke, takt.getSampleValue(position, 0));


        _rct.left += _sampleWidth;
        _rct.right += _sampleWidth;
        drawSample(canvas, oldStroke, takt.getSampleValue(position, 4));

        // The first row carries the takt label. Without an intro, takts are numbered from 1; with
        // one, the intro at index 0 shows "i" and the rest keep their index.
        if((position == 0)){
            if(_beat._intro == null)
                index++;
            String text = (takt == _beat._intro) ? "i" : ( "" + index );
            _tpaint.getTextBounds(text, 0, text.length(), _tmpRect);
            // The baseline is set one text height below the row top plus half the leftover row
            // height, which centres the glyphs vertically.
            int cy = currentYS + _tmpRect.height();
            cy += (_sampleHeight - _tmpRect.height())  / 2;
            int cx = _bounds.left + (_marginLeft - _tmpRect.width())/2;
            _tpaint.setColor(0xff210900);
            // The dark copy one pixel down and right is drawn first, so the light text sits on top
            // of a shadow.
            canvas.drawText(text, cx+1, cy+1, _tpaint);
            _tpaint.setColor(0xffdddfde);
            canvas.drawText(text, cx, cy, _tpaint);
        }


    }

    /**
     * Value 0 gets the empty colour, 3 and the other odd values get one colour each, and nonzero
     * even values share a third. Each cell is filled, then outlined at _stroke, and the caller's
     * stroke is restored.
     */
    protected void drawSample(Canvas canvas, float oldStroke, int sampleType){
        int color;
        if(sampleType == 0){
            color = 0xff949086;
        } else if((sampleType % 2) != 0){
            if(sampleType == 3){
                color = 0xfff3b848;
            } else {
                color = 0xffbc5d1c;
            }
        } else {
            color = 0xffb3172a;
        }

        _paint.setColor(color);
        _paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(_rct, _r, _r, _paint);

        _paint.setStrokeWidth(_stroke);

        _paint.setColor(0xff210900);
        _paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(_rct, _r, _r, _paint);

        _paint.setStrokeWidth(oldStroke);
    }


    /**
     * Clamps to 0.._maxScrollY and posts a redraw only if the offset actually changed. Example:
     * -30 becomes 0.
     */
    public void scrollTo(int y){
        final int oldScrollY = _scrollY;
        _scrollY = y;

        if(_scrollY < 0){
            _scrollY = 0;
        }

        if(_scrollY > _maxScrollY){
            _scrollY = _maxScrollY;
        }

        if(oldScrollY == _scrollY){
            return;
        }
        IRedraw redraw = (_redraw != null) ? _redraw.get() : null;
        if(redraw != null){
            redraw.postRedraw();
        }
    }

    /**
     * When the tracked finger lifts, tracking moves to the other of the first two pointers and the
     * drag baseline restarts from the current offset, so the content does not jump.
     */
    private void onSecondaryPointerUp(MotionEvent event) {
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == _activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            _oldX = (int) event.getX(newPointerIndex);
            _oldY = (int) event.getY(newPointerIndex);
            _startScrollY = _scrollY;
            _activePointerId = event.getPointerId(newPointerIndex);
            if (_velocityTracker != null)
                _velocityTracker.clear();
        }
    }


    /**
     * Returns false while playing so touches pass through. Otherwise it returns true for as long
     * as a gesture that began inside the bounds is in progress.
     */
    public boolean handleTouchEvent(MotionEvent event) {


        if(_isPlaying){
            return false;
        }

        if(_velocityTracker == null) {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(event);
        int action = event.getActionMasked();
        int x = (int)event.getX();
        int y = (int)event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:{
            _isScrolling = false;
            _isSelected = false;
            _isMovedByX = false;
            // Only a press inside the bounds starts a gesture; later events without one return
            // false.
            if(_bounds.contains(x, y)){
                _isSelected = true;
                _oldX = x;
                _oldY = y;
                _activePointerId = event.getPointerId(MotionEventCompat.getActionIndex(event));
                _startScrollY = _scrollY;
            } }
                break;
            case MotionEvent.ACTION_MOVE:{
                if(!_isSelected)
                    return false;
                // findPointerIndex returns -1 for an unknown id, and Math.max falls back to the
                // first pointer.
                y = (int)event.getY(Math.max(0, event.findPointerIndex(_activePointerId)));
                int dy = y - _oldY;
                if(dy < 0)
                    dy = -dy;
                // Once the vertical drift exceeds the threshold, the gesture stays a scroll until
                // release.
                if(dy > _scrollDelta){
                    _isScrolling = true;
                }
                if(_isScrolling){
                    // Velocity is measured in pixels per second and capped. It is negated because
                    // moving the finger up increases the scroll offset.
                    _velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
                    _velocity = (int) VelocityTrackerCompat.getYVelocity(_velocityTracker, _activePointerId);
                    _velocity = -_velocity;

                    // The drag maps one to one. Example: start offset 500, press y 400 and finger
                    // at 300 give 600.
                    scrollTo(_startScrollY + _oldY - y);
                } else {
                    int dx = x - _oldX;
                    if(dx < 0)
                        dx = -dx;
                    // A sideways move of at least one column width marks the touch so its release
                    // is not taken as a tap.
                    if(dx >= _sampleWidth){
                        _isMovedByX = true;
                    }
                }
            }
                break;
            // A second finger takes over an active scroll, with a fresh baseline from its own
            // position.
            case MotionEvent.ACTION_POINTER_DOWN:{
                if(!_isSelected)
                    return false;
                if(!_isScrolling)
                    return false;
                final int pointerIndex = event.getActionIndex();
                _oldX = (int)event.getX(pointerIndex);
                _oldY = (int)event.getY(pointerIndex);
                _startScrollY = _scrollY;
                _activePointerId = event.getPointerId(pointerIndex);
            }
                break;
            case MotionEvent.ACTION_POINTER_UP:{
                if(!_isSelected)
                    return false;
                if(!_isScrolling)
                    return false;
                onSecondaryPointerUp(event);
            }
                break;
            case MotionEvent.ACTION_UP:{
                if(!_isSelected)
                    return false;
                boolean isHit = false;
                // On release the final drag position is applied, then a fling continues with the
                // last measured velocity.
                if(_isScrolling){
                    scrollTo(_startScrollY + _oldY - y);
                    startScroll();
                } else {
                    // a tap counts as a hit only if no fling was running and the finger did not move sideways
                    isHit = (_timer == null) && !_isMovedByX;
                    // A tap also stops any running fling; a tap during a fling only stops it and
                    // edits nothing.
                    stopScroll();
                }
                _isScrolling = false;
                if(_velocityTracker != null){
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                if(isHit){
                    // The hit uses the press coordinates, not the release point.
                    hit(_oldX, _oldY);
                }
                _isMovedByX = false;
                return true;
            }
            case MotionEvent.ACTION_CANCEL:{
                if(!_isSelected)
                    return false;
                _isSelected = false;
                _isScrolling = false;
                _isMovedByX = false;
                if(_velocityTracker != null){
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                return true;
            }
        }

        if(_isSelected)
            return true;
        return false;
    }




    /**
     * Daemon Timer firing every 15 ms on its own thread, so scrollTo runs off the UI thread and
     * only posts redraws.
     */
    private void startTimer(){
        stopTimer();
        _timer = new Timer(true);
        TimeScrollWorker timerTask = new TimeScrollWorker();
        _timer.schedule(timerTask, 0, 15);
    }

    private void stopTimer(){
        if(_timer == null)
            return;

        _timer.cancel();
        _timer.purge();
        _timer = null;
    }

    /**
     * Play ticks every 12 ms; the start time must share the uptime clock that syncScroll reads.
     */
    private void startTimerPlay(){
        stopTimerPlay();
        _timer = new Timer(true);
        TimePlayWorker timerTask = new TimePlayWorker();
        _timer.schedule(timerTask, 0, 12);
        _isPlaying = true;
        _startTime = _redraw.get().getPlayerStartTime();
    }

    /**
     * Clears _isPlaying even when no timer is running.
     */
    private void stopTimerPlay(){
        _isPlaying = false;
        if(_timer == null)
            return;

        _timer.cancel();
        _timer.purge();
        _timer = null;
    }

    class TimeScrollWorker extends TimerTask {
        @Override
        public void run() {
            onTimerScroll();
        }
    }

    class TimePlayWorker extends TimerTask {
        @Override
        public void run() {
            onTimerPlay();
        }
    }

    /**
     * The fling keeps x fixed and bounds y to 0.._maxScrollY. This method and the other
     * synchronized ones lock on this editor, so a fling cannot start or stop halfway through a
     * timer step.
     */
    protected synchronized void startScroll() {
       _scroller.fling(0, _scrollY, 0, _velocity, 0, 0, 0, _maxScrollY);

        startTimer();
    }

    protected synchronized void stopScroll() {
        stopTimer();
        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
    }


    /**
     * Applies the next Scroller offset and shuts the timer down when the animation ends.
     */
    protected synchronized void onTimerScroll() {
        if(_scroller.isFinished()){
            stopScroll();
            return;
        }
        boolean more = _scroller.computeScrollOffset();
        int newScrollY = _scroller.getCurrY();
        scrollTo(newScrollY);

        if(!more){
            stopScroll();
        }
    }


    /**
     * Stops any fling, aligns the view with the player's takt and position, then starts the play
     * timer. Failures are swallowed.
     */
    public void startPlay(){
        try{
        if(_redraw == null){
            return;
        }
        stopScroll();
        initScrollByPlayer();
        startTimerPlay();
        } catch (Throwable e){
        }
    }

    /**
     * Records the aligned offset as the baseline that syncScroll measures elapsed time from.
     */
    private void initScrollByPlayer(){
        IRedraw redraw = _redraw.get();
        _currentTakt = redraw.getPlayerTakt();
        _currentPosition = redraw.getPlayerTaktPos();
        initScroll();
        _startScroll = _scrollY;
    }

    public void stopPlay(){
        stopTimerPlay();
    }

    /**
     * Only requests a frame; the scroll offset itself is computed inside draw.
     */
    protected synchronized void onTimerPlay(){
        _redraw.get().postRedraw();
    }

    /**
     * Moves one row per timeStep milliseconds. Example: baseline 0, 1000 ms elapsed, 163 px rows
     * and a timeStep of 125 give 1304, which is 8 rows.
     */
    private void syncScroll(){
        IRedraw redraw = _redraw.get();
        synchronized (redraw.getSync()) {
            long currentTime = SystemClock.uptimeMillis();
            long delta = currentTime - _startTime;
            // A start time still in the future, as after onBpmChanged, leaves the offset
            // unchanged.
            if (delta < 0)
                return;
            double timeStep = redraw.getTimeStep();
            int newY = (int) (_startScroll + (delta * _sampleHeight) / timeStep);
            int d = 0;
            if(_beat.hasIntro() && _beat.getTaktsCount() > 1){
                d = _beat.getTaktLen() * _sampleHeight;
            }
            // wrap around to the loop start, skipping the intro takt unless it is the only one
            while (newY > _maxScrollY) {
                // Example: 4 takts of 2608 px with an intro give _maxScrollY 10432 and d 2608.
                // Then 10500 becomes 10500 - 7824 = 2676, which is 68 px into the first takt after
                // the intro.
                newY = newY - (_maxScrollY - d);
            }
            _scrollY = newY;
            redraw.postRedraw();
        }
    }


    /**
     * Rebases timing on the next tick and the player's current position, so the new speed applies
     * from there without a jump.
     */
    public void onBpmChanged(){
        if(!_isPlaying)
            return;
        try{
            IRedraw redraw = _redraw.get();
            _startTime = redraw.getNextTickTime();
            _currentTakt = redraw.getPlayerTakt();
            _currentPosition = redraw.getPlayerTaktPos();
            initScroll();
            _startScroll = _scrollY;
        } catch (Throwable e){
        }
    }

    public void setTablet(boolean val){
        _isTablet = val;
    }

    /**
     * When the top row is partly hidden, playback starts at the next row, wrapping to the next
     * takt and to takt 0 after the last. Example: with 16 positions, takt 3 position 15 becomes
     * takt 4 position 0, or takt 0 if there are only 4 takts.
     */
    protected void setPlayerPosition(){
        if(_isPlaying)
            return;
        try{
            if(_isAfterPos){
                _currentPosition = _currentPosition + 1;
                if( _currentPosition >= _beat.getTaktLen()  ){
                    _currentPosition = 0;
                    _currentTakt = _currentTakt + 1;
                    if(_currentTakt >= _beat.getTaktsCount()){
                        _currentTakt = 0;
                    }
                }
            }
            _redraw.get().setPlayerPos(_currentTakt, _currentPosition);
        } catch(Throwable e){
        }
    }

    /**
     * Inserts an empty takt after the current one, makes it current and scrolls to its first row.
     */
    public void insertTakt(){
        if(_isPlaying)
            return;

        if(_currentTakt < 0)
            return;

        if(_beat == null)
            return;

        try{
            _isChanged = true;
            Player.EditTakt takt = new Player.EditTakt(_beat.getTaktLen());
            _beat.insertTakt(_currentTakt + 1, takt);
            _currentTakt = _currentTakt + 1;
            _currentPosition = 0;
            initScroll();
            _redraw.get().postRedraw();
        } catch (Throwable e){
        }
    }

    /**
     * The clipboard is cleared first, so a failure leaves nothing to paste; otherwise it becomes a
     * new takt filled from the current one.
     */
    public void copyTakt(){
        if(_isPlaying)
            return;

        if(_currentTakt < 0)
            return;

        if(_beat == null)
            return;

        try {
            _clipTakt = null;
            Player.EditTakt takt = _beat.getTakt(_currentTakt);
            Player.EditTakt nt = new Player.EditTakt(_beat.getTaktLen());
            if(takt != null)
               nt.copyFromDrumtakt(0, takt);
            _clipTakt = nt;
        } catch (Throwable e){
        }
    }

    public boolean canPaste(){
        return _clipTakt != null;
    }

    /**
     * Overwrites the current takt in place. The dirty flag is set before the takt lookup, so it
     * stays set even if there is no takt to paste into.
     */
    public void pasteTakt(){
        if(_isPlaying)
            return;

        if(_currentTakt < 0)
            return;

        if(_beat == null)
            return;

        if(_clipTakt == null)
            return;

        try {
            _isChanged = true;
            Player.EditTakt takt = _beat.getTakt(_currentTakt);
            if(takt == null)
                return;
            takt.copyFromDrumtakt(0, _clipTakt);
            _redraw.get().postRedraw();
        } catch (Throwable e){
        }
    }

    /**
     * Like insertTakt, but the inserted takt is filled from the current one.
     */
    public void cloneTakt(){
        if(_isPlaying)
            return;

        if(_currentTakt < 0)
            return;

        if(_beat == null)
            return;

        try {
            _isChanged = true;
            Player.EditTakt takt = _beat.getTakt(_currentTakt);
            Player.EditTakt nt = new Player.EditTakt(_beat.getTaktLen());
            if(takt != null)
                nt.copyFromDrumtakt(0, takt);
            _beat.insertTakt(_currentTakt + 1, nt);
            _currentTakt = _currentTakt + 1;
            _currentPosition = 0;
            initScroll();
            _redraw.get().postRedraw();
        } catch (Throwable e){
        }
    }

    /**
     * After removal the view moves to the last row of the previous takt, or to the first row of
     * takt 0 if the first takt was deleted.
     */
    public void deleteTakt(){
        if(_isPlaying)
            return;

        if(_currentTakt < 0)
            return;

        if(_beat == null)
            return;

        try{
            _isChanged = true;
            int len = _beat.getTaktLen();
            Player.EditTakt takt = new Player.EditTakt(len);
            _beat.removeTakt(_currentTakt);
            _currentTakt = _currentTakt - 1;
            _currentPosition = len - 1;
            if(_currentTakt < 0){
                _currentTakt = 0;
                _currentPosition = 0;
            }
            initScroll();
            _redraw.get().postRedraw();
        } catch (Throwable e){
        }
    }

    /**
     * Uses the same numbering as the row labels in drawBar: "i" for the intro, and 1-based numbers
     * when there is none.
     */
    public String getBarName(){
        try {
            if (_currentTakt < 0) {
                return "";
            }
            int index = _currentTakt;
            if(_beat._intro == null)
                index++;
            if((index == 0) && (_beat._intro != null)){
                return "i";
            }
            return "" + index;
        } catch (Throwable e){
        }
        return "";
    }

    public int getTaktsCount(){
        if(_beat == null)
            return 0;

        return _beat.getTaktsCount();
    }

    /**
     * Host callbacks. getSync returns the lock shared by draw and syncScroll. The start and tick
     * times must be SystemClock uptime milliseconds, and getTimeStep is in milliseconds per row.
     */
    public interface IRedraw{
        public Object getSync();
        void postRedraw();
        double getTimeStep();
        long getPlayerStartTime();
        long getNextTickTime();
        void setPlayerPos(int takt, int pos);
        int getPlayerTakt();
        int getPlayerTaktPos();
        void playSound(int channel, int value);
    }

}
