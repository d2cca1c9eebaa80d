/*
 * Shows the track editor for the current beat, with a round Play button in the bottom-right
 * corner, and links the editor to the Player and the owning activity. The editor gets this view as
 * its callback, so its timing queries, sound requests and position changes are answered from the
 * Player set by setPlayer, with fixed fallbacks when there is none. Touches go to the Play button
 * first and then to the editor. On each size change the editor is laid out before the Play button,
 * because the button reads the drawing rect that the editor step refreshes.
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

public class PadsView extends View implements TrackEditor.IRedraw,
											  PushBtn.ButtonListener {
	private static final int PADS_PLAY_BTN = 1;
	protected WeakReference<DrumPads> _activity = null;
	protected Rect   _drawRect = new Rect();
	protected Paint   _paint = new Paint();
	protected Paint  _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected float  _bpm = 120.0f;

	protected Rect    _tmpRect = new Rect();
	
	/**
	 * True while the current gesture began inside the view: set on down and cleared on up and
	 * cancel.
	 */
	private boolean _hitted = false;
	
	protected TrackEditor _trackEditor = new TrackEditor(this);
	protected PushCircleBtn _playButton = new PushCircleBtn(PADS_PLAY_BTN);
	
	/**
	 * Held weakly and null until setPlayer; player() also returns null once the Player is
	 * collected.
	 */
	protected WeakReference<Player> _playerRef = null;	

	public PadsView(Context context) {
		super(context);	  
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    // Each constructor calls init so the Play button gets its label and listener whichever
	    // constructor creates the view.
	    init();
	}	
    public PadsView(Context context, AttributeSet attrs) {
        super(context, attrs);
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    init();
    }
    public PadsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    init();
    }    
    public void init() {
		_playButton.setText("Play"); //$NON-NLS-1$
		_playButton.setListener(this);
    }
    
    /**
     * Drops any earlier Player reference first, so passing null leaves no Player. It also
     * registers a listener so tempo changes in the Player reach the editor.
     */
    public void setPlayer(Player player) {
    	try {
    	   _playerRef = null;    	   
    	   if (player == null)
    	      return;
    	   
    	   _playerRef = new WeakReference<Player>(player);
    	   player.setBPMChangeListener(new SignalBPMChangeListener());
    	}
    	catch (Throwable thr) {
    		
    	}
    }
    
    protected class SignalBPMChangeListener implements Player.BPMChangeListener {

		@Override
		public void signalChange() {
			try {
				_trackEditor.onBpmChanged();				
			}
			catch (Throwable thr) {
			}
		}    	
    }
    protected Player player() {
    	if (_playerRef == null)
    		return null;
    	return _playerRef.get();
    }
    /**
     * Separate from the no-argument init: it stores the activity weakly and sets up the editor
     * with it.
     */
    public void init(DrumPads activity) {
    	_activity =  new WeakReference<DrumPads>(activity);
    	_trackEditor.init(activity);
    }

    public DrumPads activity() {
        if (_activity == null)
        	return null;
        return _activity.get();        	
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	getDrawingRect(_drawRect);    	
		drawBackground(canvas);
		_trackEditor.draw(canvas);
		_playButton.draw(canvas);
    }

    protected void drawBackground(Canvas canvas) {
		_paint.setColor(0xFF5E5E5E);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
    	canvas.drawRect(_drawRect, _paint);
    }   
    
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			// The Play button gets the touch first and then the editor; only touches neither of
			// them claims reach the hit tracking below. The method always returns true.
			if (_playButton.handleTouchEvent(ev))
				return true;
			
			if (_trackEditor.handleTouchEvent(ev))
				return true;
			
			final int action = ev.getActionMasked();
			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			getDrawingRect(_drawRect);
			 
			switch (action) {
			case MotionEvent.ACTION_UP:
				if (_hitted) {
					_hitted = false;
				}
				break;
			case MotionEvent.ACTION_DOWN: 
				_hitted = false;
				if (_drawRect.contains(x, y)) {
					_hitted = true;					
				}
				break;				
			case MotionEvent.ACTION_CANCEL:
				_hitted = false;
				break;
			}
		}
		catch (Throwable thr) {	
		}
		return true;
	}
	/**
	 * The editor bounds go first because setPlayBtnBounds reads the _drawRect that setEditorBounds
	 * refreshes.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setEditorBounds();
		setPlayBtnBounds();
	}
	public void setBeat(Player.EditLoop beat) {
		_trackEditor.setBeat(beat);
	}
	public void setBPM(float bpm) {
		_bpm = bpm;
	}
	/**
	 * Gives the editor the full height and centres it, with its width clamped to the height in
	 * landscape. For example, a 1200x600 view gives (300,0,900,600).
	 */
	protected void setEditorBounds() {
		try {
			getDrawingRect(_drawRect);

			int drawWidth = _drawRect.width();
			int drawHeight = _drawRect.height();
			
			if (drawWidth > drawHeight) { // landscape
				drawWidth = drawHeight;
			}
			
			int border = 0;
			
			int btnWidth = drawWidth - border * 2;
			int btnHeight = drawHeight - border * 2;
			int left = _drawRect.left + (_drawRect.width() - btnWidth) / 2;
			int top = _drawRect.top + border;
			int right = left + btnWidth;
			int bottom = top + btnHeight;
			
			_tmpRect.set(left, top, right, bottom);
			_trackEditor.setBounds(_tmpRect);
		}
		catch (Throwable thr) {
			
		}
	}
	/**
	 * Makes a square button with a side of one fifth of the shorter view side, inset from the
	 * bottom-right corner by a sixth of that side. For example, 1200x600 gives d 120, border 20
	 * and rect (1060,460,1180,580).
	 */
	protected void setPlayBtnBounds() {
		try {
			final int drawWidth = _drawRect.width();
			final int drawHeight = _drawRect.height();
			
			int d = drawWidth > drawHeight ? drawHeight : drawWidth;
			d = d / 5;			
			final int border = d / 6;
			
			int right = _drawRect.right;
			int bottom = _drawRect.bottom;

			int left = right - border - d;
			int top = bottom - border - d;
			
			right = left + d;
			bottom = top + d;
			
			_tmpRect.set(left, top, right, bottom);			
			_playButton.setBounds(_tmpRect);						
		}
		catch (Throwable thr) {			
		}
	}
	@Override
	public void postRedraw() {
		try {
			activity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PadsView.this.postInvalidate();					
				}
			});
		}
		catch (Throwable thr) {
		}		
	}
	/**
	 * Needs a Player; it starts the editor's playback and lights the button but does not start the
	 * Player itself.
	 */
	public void play() {
		try {
			if (player() == null)
				return;
			
			_trackEditor.startPlay();
			_playButton.switchOn();
		}
		catch (Throwable thr) {			
		}
	}
	public void stop() {
		try {
			_trackEditor.stopPlay();
			_playButton.switchOff();
			postRedraw();
		}
		catch (Throwable thr) {
		}
	}
	/**
	 * Without a Player, the timing queries return 0, the time step returns 20.0 and the sync
	 * object is this view.
	 */
	@Override
	public long getPlayerStartTime() {
		final Player player = player();
		if (player == null)
			return 0;
		return player.getStartTime();
	}
	@Override
	public int getPlayerTakt() {
		final Player player = player();
		if (player == null)
			return 0;
		return player.getCurrentTakt();
	}
	@Override
	public int getPlayerTaktPos() {
		final Player player = player();
		if (player == null)
			return 0;
		return player.getCurrentTaktPos();
	}
	@Override
	public double getTimeStep() {
		final Player player = player();
		if (player == null)
			return 20.0;
		
		return player.getTimeStep();				
	}
	@Override
	public long getNextTickTime() {
		final Player player = player();
		if (player == null)
			return 0;
		
		return player.getNextTickTime();		
	}
	@Override
	public Object getSync() {
		// Gives the lock shared with the Player's tempo changes when a Player exists.
		final Player player = player();
		if (player == null)
			return this;
		
		return player.getBPMSync();		
	}
	@Override
	public void playSound(int drumIndex, int velocity) {
		final Player player = player();
		if (player == null)
			return;		
		
		player.playDrum(drumIndex, velocity);
	}
	
	@Override
	public void playClick(int btnId) {
	}
	/**
	 * Marks the editor as moved horizontally by setting its field directly.
	 */
	public void onParentDrag() {
		_trackEditor._isMovedByX = true;
	}
	public void setTablet(boolean tablet) {
		_trackEditor.setTablet(tablet);
	}
	@Override
	public void onClick(int btnId) {
		switch (btnId) {
		case PADS_PLAY_BTN:
			try {				
				// When switched on, the editor first sets the player position, so startPlay(false)
				// resumes from there instead of rewinding; when switched off, the activity stops
				// playback.
				if (!_playButton.isOn()) {
					activity().stopPlay();
				}
				else {
					_trackEditor.setPlayerPosition();
					activity().startPlay(false);
				}				
			}
			catch (Throwable thr) {	
			}
			break;
		}		
	}

	@Override
	public void redraw() {
		postInvalidate();
	}
	
	@Override
	public void setPlayerPos(int takt, int taktPos) {
		final Player player = player();
		if (player == null)
			return;
		player.setPlayPos(takt, taktPos);
	}
	public Player.EditLoop getBeat() {
		return _trackEditor._beat;
	}
	public void insertTakt() {
		_trackEditor.insertTakt();
	}
	public void cloneTakt() {
		_trackEditor.cloneTakt();
	}
	public void deleteTakt() {
		_trackEditor.deleteTakt();
	}
	public int getTaktsCount() {
		return _trackEditor.getTaktsCount();
	}
	/**
	 * Copies the current bar and reports its name through the activity; if the copy throws, no
	 * message is shown.
	 */
	public void copy() {
		try {
			_trackEditor.copyTakt();
			final String str = "Bar " + _trackEditor.getBarName() + " was saved to clipboard";
			activity().msg(str);
		}
		catch (Throwable thr) {			
		}
	}
	public void paste() {
		try {
			// Pastes the saved bar over the current one and names that bar in the message.
			_trackEditor.pasteTakt();
			final String str = "Bar pasted over bar " + _trackEditor.getBarName();
			activity().msg(str);
		}
		catch (Throwable thr) {			
		}
	}
	public String getBarName() {
		return _trackEditor.getBarName();
	}
	public void setBeatChanged(boolean value) {
		_trackEditor.setBeatChanged(value);
	}
	public boolean isChanged() {
		return _trackEditor.isChanged();
	}
	public boolean isPlaying() {
		return _trackEditor.isPlaying();
	}
	public boolean canPaste() {
		return _trackEditor.canPaste();
	}
}
