/*
 * Draws and drives the main drum screen: a tempo display, a tempo selector, a beat list and Play
 * and Tap buttons, all laid out by this view and fed its touches. Layout runs in init and again on
 * each size change, placing the display and selector first and then sizing the beat list and
 * buttons from their bounds. Tempo changes from the selector or from tapping go through setBPM,
 * which clamps them and passes them to the Player and the owning activity. Play, stop and beat
 * selection are routed to the activity or the Player, and these paths need init first, since init
 * builds the Player and the activity reference.
 */
package com.velmevel.kmetal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class DrumsView extends View implements BpmSelector.BpmSelectorListener,
											   PushBtn.ButtonListener,
											   BeatList.IRedraw {
	/**
	 * Button ids passed back through the shared click callbacks; onClick and playClick tell
	 * buttons apart by these values, so each button needs its own id.
	 */
	private static final int PLAY_BTN = 5;
	private static final int TAP_BTN = 6;
	private static final int BEAT_1_BTN = 1;
	private static final int BEAT_2_BTN = 2;
	private static final int BEAT_3_BTN = 3;
	private static final int BEAT_4_BTN = 4;
	private static final int BEAT_5_BTN = 7;
	private static final int BEAT_6_BTN = 8;
	
	/**
	 * Tempo range in beats per minute: setBPM clamps to it, and tapped tempos outside it are
	 * ignored.
	 */
	private static final float MIN_BPM = 60.0f;
	private static final float MAX_BPM = 220.0f;

	/**
	 * The beat list gets this view as its callback, so its redraw, selection and dialog requests
	 * come back through the overridden methods below.
	 */
	protected BeatList     _beatList = new BeatList(this);
	protected PushBtn     _playBtn = new PushBtn(PLAY_BTN);
	protected TapBtn       _tapBtn  = new TapBtn(TAP_BTN);
	
	/**
	 * Held weakly so the view does not keep the activity alive; activity() returns null before
	 * init or once the activity is collected.
	 */
	protected WeakReference<DrumPads> _activity = null;
	
	protected Rect   _drawRect = new Rect();
	protected Rect   _controlRect = new Rect();
	protected Paint   _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint  _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected float  _bpm = 120.0f;

	/**
	 * Scratch rectangle that the layout methods reuse to hand bounds to each widget, which must
	 * take its values before the next set call.
	 */
	protected Rect    _tmpRect = new Rect();

	private Display  _display = new Display();
	
	private BpmSelector _bpmSelector = new BpmSelector();
	/**
	 * Built in init and null until then; startPlay, stopPlay, playClick and setBPM check for that.
	 */
	private Player _player = null;
	private boolean _isPlaying = false;
	private TapDetector _tapDetector = new TapDetector();
	
	public DrumsView(Context context) {
		super(context);	  
	    // Software layer type turns off hardware acceleration for this view's drawing; each
	    // constructor sets it.
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}	
    public DrumsView(Context context, AttributeSet attrs) {
        super(context, attrs);
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    public DrumsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Null names are ignored, and anything the list throws is swallowed, so this call never
     * throws.
     */
    public void selectBeat(String name) {
    	if (name == null)
    		return;
    	try {
    		_beatList.setSelection(name);
    	}
    	catch (Throwable thr) {
    		
    	}
    }    
    
    /**
     * Rebuilds the list with two fixed entries first and then every saved beat, so saved beat i
     * sits at list index i + 2, which onBeatChanged relies on. A null name keeps the current
     * selection, read before clearList empties the list.
     */
    public void setBeatsList(DrumPads activity, String beatName) {
    	if (beatName == null) {
    		beatName = _beatList.getSelection();
    	}
    	_beatList.clearList();
    	_beatList.addItem("NEW 4/4"); //$NON-NLS-1$
    	_beatList.addItem("NEW 3/4"); //$NON-NLS-1$
    	
    	DataManager manager = activity.getDataManager();
    	int count = manager.getBeatsCount();
    	for (int i = 0; i < count; i++) {
    		String name = manager.getBeatName(i);
    		_beatList.addItem(name);
    	}
    	_beatList.setSelection(beatName);
    }
    
    /**
     * Wires the selector listener, builds the Player with the activity, fills the beat list and
     * lays out the widgets; this must run once before playback or tempo changes.
     */
    public void init(DrumPads activity) {
    	_bpmSelector.setListener(this);
    	_activity =  new WeakReference<DrumPads>(activity);
    	_player = new Player();
    	_player.init(activity);
    	_player.setBeatListener(new BeatChangeListener());
    	_player.setBeat(0);
    	_beatList.init(activity);
    	
    	setBeatsList(activity, activity.getBeatName());
    	
    	_playBtn.setText("Play"); //$NON-NLS-1$
    	_playBtn.setListener(this);
    	
    	_tapBtn.setText("Tap"); //$NON-NLS-1$
    	_tapBtn.setListener(this);
    	
    	setHapticFeedbackEnabled(true);
    	// Display and selector bounds are set first because setButtonsBounds derives the other
    	// widgets from them.
    	boolean isLandscape = setDisplayBounds();
    	setButtonsBounds(isLandscape);
    }

    public DrumPads activity() {
        if (_activity == null)
        	return null;
        return _activity.get();        	
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// The drawing rect is refreshed on each draw so the background covers the current visible
    	// area.
    	getDrawingRect(_drawRect);
    	
		drawBackground(canvas);
		drawFace(canvas);
    }

    protected void drawBackground(Canvas canvas) {
		_paint.setColor(0xFF252B3B);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(_drawRect, _paint);		
    }

    protected void drawFace(Canvas canvas) {
		// Widgets are drawn after the background, so they appear on top of it.
		_display.draw(canvas, _bpm);
		_bpmSelector.draw(canvas);
		_beatList.draw(canvas);
		_playBtn.draw(canvas);
		_tapBtn.draw(canvas);
    }

	public void start(Activity activity) {
		System.gc();
	}

	/**
	 * Stops the Player and clears the Play button by writing its state field directly rather than
	 * calling switchOff; any error is swallowed.
	 */
	public void stop() {
		try {
			if (_player != null)
				_player.stop();
			System.gc();

			_playBtn._state = 0;
		}
		catch (Throwable thr) {
		}
	}

	/**
	 * The touch goes to the selector, then the beat list, then Play, then Tap, and stops at the
	 * first handler that claims it. The method always returns true so the view keeps receiving the
	 * gesture, even if a handler throws.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			if (_bpmSelector.handleTouchEvent(ev))
				return true;
			
			if (_beatList.handleTouchEvent(ev))
				return true;
			
			if (_playBtn.handleTouchEvent(ev))
				return true;
			
			_tapBtn.handleTouchEvent(ev);
		}
		catch (Throwable thr) {
			
		}
		return true;
	}
	/**
	 * Lays the widgets out again for the new size and scrolls the beat list so the selection stays
	 * visible.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		boolean isLandscape = setDisplayBounds();
		setButtonsBounds(isLandscape);
		makeBeatVisible();
	}

	/**
	 * Puts the display in a strip across the top and the BPM selector below it on the right half,
	 * and returns true in landscape. Any failure returns false, which the caller treats as
	 * portrait.
	 */
	protected boolean setDisplayBounds() {
		boolean isLandscape = false;
		try {
			getDrawingRect(_drawRect);

			int drawWidth = _drawRect.width();
			int drawHeight = _drawRect.height();
			
			// In landscape the width is clamped to the height, giving a centred square column.
			if (drawWidth > drawHeight) { // landscape
				drawWidth = drawHeight;
				isLandscape = true;
			}
			
			int btnHeight = drawHeight / 8;			
			int border = btnHeight / 16 ;
			
			int btnWidth = drawWidth - border * 2;
			int left = _drawRect.left + (_drawRect.width() - btnWidth) / 2;
			int top = _drawRect.top + border;
			int right = left + btnWidth;
			int bottom = top + btnHeight - border * 2;
			
			_tmpRect.set(left, top, right, bottom);
			_display.setBounds(_tmpRect);
			
			// Example for a 480x800 portrait view: btnHeight 100 and border 6 give btnWidth 468
			// and display (6,6,474,94); the selector then spans left 240, top 94+29=123, right
			// 474, bottom 123+234=357.
			left += btnWidth / 2;
			top = _tmpRect.bottom + _tmpRect.height() / 3;
			right = _tmpRect.right;
			bottom = top + btnWidth / 2;
			
			_tmpRect.set(left, top, right, bottom);
			_bpmSelector.setBounds(_tmpRect);
			return isLandscape;
		}
		catch (Throwable thr) {
			return false;
		}
	}

	/**
	 * Places the beat list in the left column beside the selector, the Tap button in all the space
	 * below the selector, and the Play button under the beat list. Continuing the 480x800 example:
	 * btnWidth 234, btnHeight 117 and btnBorder 19 give beat list (6,123,221,455), Tap
	 * (240,376,474,781) and Play (6,474,221,781).
	 */
	protected void setButtonsBounds(boolean isLandscape) {
		try {
			int bpmLeft = _display.getBounds().left;
			int bpmTop = _bpmSelector.getBounds().top;
			int bpmRight = _bpmSelector.getBounds().left;
			int bpmBottom = _bpmSelector.getBounds().bottom;

			int btnWidth = bpmRight - bpmLeft;
			int btnHeight = (bpmBottom - bpmTop) / 2;
			
			if (isLandscape) {
				// Landscape shortens each row to three quarters, so the beat list is shorter and
				// Play starts higher.
				btnHeight = btnHeight * 3 / 4;
			}
			
			int btnBorder = btnWidth / 12;
			
			int left = bpmLeft;
			int right = left + btnWidth - btnBorder;
			int top = bpmTop;
			int bottom = top + btnHeight + btnHeight + btnHeight - btnBorder;
			
			_tmpRect.left = left;
			_tmpRect.right = right;
			
			_tmpRect.top = top;
			_tmpRect.bottom = bottom;
			
			_beatList.setBounds(_tmpRect);
			
			// Refreshed so the Tap button reaches down to the current bottom edge.
			getDrawingRect(_drawRect);
			
			_tmpRect.left   = _bpmSelector.getBounds().left;
			_tmpRect.right  = _bpmSelector.getBounds().right;
			_tmpRect.top    = _bpmSelector.getBounds().bottom + btnBorder;
			_tmpRect.bottom = _drawRect.bottom - btnBorder;			
			_tapBtn.setBounds(_tmpRect);
			
			// Only top, left and right are reassigned, so Play shares Tap's bottom edge.
			_tmpRect.top    = top + btnHeight * 3;
			_tmpRect.left   = bpmLeft;
			_tmpRect.right  = _bpmSelector.getBounds().left - btnBorder;
			_playBtn.setBounds(_tmpRect);
		}
		catch (Throwable thr) {
			
		}
	}

	/**
	 * Schedules invalidate on the UI thread through the activity, and does nothing once the
	 * activity is gone.
	 */
	public void postRedrawUI() {
		DrumPads activity = activity();
		if (activity == null)
			return;
		
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}						
			});			
		}
		catch (Throwable thr) {
		}
	}
	/**
	 * Adds the signed step to the current tempo and lets setBPM clamp the result; postInvalidate
	 * may be called from any thread.
	 */
	@Override
	public void changeValue(float change) {
		try {
			setBPM(_bpm + change);
			postInvalidate();
		}
		catch (Throwable thr) {
		}
	}
	/**
	 * Clamps to 60..220, so 250 becomes 220 and 40 becomes 60, then passes the value to the Player
	 * when it exists and reports it to the activity.
	 */
	public void setBPM(float bpm) {
		_bpm = bpm; 
		if (_bpm < MIN_BPM)
			_bpm = MIN_BPM;
		else if (_bpm > MAX_BPM)
			_bpm = MAX_BPM;
		
		if (_player != null)
			_player.setBPM(_bpm);
		
		activity().onBPMChanged(_bpm);
	}

	@Override
	public void onClick(int btnId) {
		// For Play, the button's on state decides the action: on asks the activity to start from
		// the beginning, off asks it to stop.
		switch (btnId) {
		case PLAY_BTN:
			try {
				if (!_playBtn.isOn()) {
					activity().stopPlay();
				}
				else {
					activity().startPlay(true);
				}
			}
			catch (Throwable thr) {
				
			}
			break;
			
		case TAP_BTN:
			try {
				// A tapped tempo outside the range is ignored rather than clamped, so the current
				// tempo stays unchanged.
				float bpm = _tapDetector.tap();
				if (bpm >= MIN_BPM && bpm <= MAX_BPM) {
					setBPM(bpm);
					postInvalidate();
				}
			}
			catch (Throwable thr) {
				
			}
			break;
		}		
	}
	
	/**
	 * The playing flag and button light are set before the Player check. The tempo is pushed
	 * before start so playback begins at the current BPM.
	 */
	public void startPlay(boolean fromBegin) {
		_isPlaying = true;
		try {
			_playBtn.switchOn();
			if (_player == null)
				return;
			
			_player.setBPM(_bpm);
			_player.start(fromBegin);				
			_player.synchronize();
			postRedraw();
		}
		catch (Throwable thr) {
		}
	}

	public void stopPlay() {
		_isPlaying = false;
		try {
			_playBtn.switchOff();
			
			if (_player == null) {
				return;
			}
			_player.stop();
			postRedraw();

		}
		catch (Throwable thr) {
		}
	}
	
	/**
	 * Both branches play sound 0, so every button click plays the same sound.
	 */
	@Override
	public void playClick(int btnId) {
		if (_player == null)
			return;
		
		switch (btnId) {
		case TAP_BTN:
			_player.playSound(0);
			break;
		default:
			_player.playSound(0);
			break;
		}
	}
	@Override
	public void redraw() {
		postInvalidate();		
	}
	
	public void playerBeatChanged(final Player.EditLoop beat) {
		activity().playerBeatChanged(beat);		
	}
	
	/**
	 * Called by the Player when its beat changes; it forwards the beat to the activity and
	 * swallows any error so it never reaches the Player.
	 */
	class BeatChangeListener implements Player.IBeatChangedListener  {
		@Override
		public void setBeat(Player.EditLoop beat) {
			try {
				playerBeatChanged(beat);
			}
			catch (Throwable thr) {
			}
		}
		
	}
	protected Player getPlayer() {
		return _player;
	}
	/**
	 * Hops to the UI thread and posts an invalidate from there; without an activity the exception
	 * is swallowed and no redraw happens.
	 */
	@Override
	public void postRedraw() {
		try {
			activity().runOnUiThread(new Runnable() {
				public void run() {
					DrumsView.this.postInvalidate();										
				}
			});
		}
		catch (Throwable e) {
		}		
	}
	/**
	 * Null beats are ignored; this assumes init has already created the Player.
	 */
	public void setBeat(Player.EditLoop beat) {
		if (beat == null)
			return;
		_player.setBeat(beat);
	}
	@Override
	public void playFeedback() {
	}

	/**
	 * Maps a list index to a beat: 0 builds an EditLoop from 16 and EMPTYLOOP4 for "NEW 4/4", 1
	 * builds one from 12 and EMPTYLOOP3 for "NEW 3/4", and any higher index loads saved beat index
	 * - 2. For example, index 4 loads saved beat 2.
	 */
	@Override
	public void onBeatChanged(int index) {
		try {
			if (index == 0) {
				_player.setBeat(new Player.EditLoop(16, Player.EMPTYLOOP4));
			}
			else if (index == 1) {
				_player.setBeat(new Player.EditLoop(12, Player.EMPTYLOOP3));
			}
			else {
				DataManager manager = activity().getDataManager();
				Player.EditLoop beat = manager.getBeat(index - 2);
				_player.setBeat(beat);
			}
		}
		catch (Throwable thr) {
		}
	}
	@Override
	public void dontSlideAppMenu() {
		try {
			activity().dontSlideMenu();
		}
		catch (Throwable thr) {
		}
	}
	/**
	 * If the activity cannot be asked, the beat change is allowed.
	 */
	@Override
	public boolean canChangeBeat() {
		try {
			return activity().canChangeBeat();
		}
		catch (Throwable thr) {
		}
		return true;
	}
	@Override
	public void dirtyBeatDlg() {
		try {
			activity().dirtyBeatDlg();
		}
		catch (Throwable thr) {
		}
	}
	/**
	 * Scrolls the beat list so the selected beat is in view; called after every layout.
	 */
	public void makeBeatVisible() {
		if (_beatList == null)
			return;		
		_beatList.makeSelectionVisible();
	}
}
