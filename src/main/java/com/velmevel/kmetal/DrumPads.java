/*
 * Main screen of a drum machine, with a sliding menu that has one layout in front and another
 * behind it. onCreate wires the menu listeners, keeps the screen awake, restores the saved BPM and
 * beat name, and reloads the data manager. It then initialises the drums, pads and BPM views,
 * gives the pads the drums' player, requests a banner ad and schedules the menu to slide open.
 * Menu edits are refused while the pads are playing. Destructive actions go through ConfirmDlg and
 * come back to actionConfirmed by their action id.
 */
package com.velmevel.kmetal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;

import java.util.Timer;
import java.util.TimerTask;

public class DrumPads  extends SlidingActivity implements
		View.OnClickListener,
		SlidingMenu.IDragListener,
		SaveDlg.OnSaveListener,
		ConfirmDlg.ConfirmDlgResultListener,
		SlidingMenu.OnOpenedListener, SlidingMenu.OnClosedListener {

	private static final String AD_UNIT_STANDARD_BANNER = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * These ids are passed into ConfirmDlg and returned to actionConfirmed, which uses them to
	 * pick the step to run.
	 */
	private static final int ACTION_DELETE_BAR = 1;
	private static final int ACTION_DELETE_BEAT = 2;
	private static final int ACTION_DIRTY_BEAT = 3;

	protected PowerManager.WakeLock	_wakeLock		= null;

	private Menu		_menu			= null;

	private static final String		BPM_KEY			= "BPM";
	/**
	 * Written by savePrefs; loadPrefs replaces it with the stored value, falling back to 130 when
	 * nothing is stored.
	 */
	private float					_bpm			= 120;

	private static final String		BEAT_NAME		= "NAMEBEAT";
	private String					_beatName		= "";
	/**
	 * While false, playerBeatChangedPrv still shows the new beat but does not overwrite or persist
	 * _beatName.
	 */
	private boolean					_canSaveBeatName = true;
	private AdView					_adView			= null;
	private DataManager				_dataManager	= new DataManager();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Beat changes that are handled while setup runs must not replace the name restored by
		// loadPrefs; the flag is set again once setup has finished.
		_canSaveBeatName = false;
		setContentView(R.layout.back_view);
		setBehindContentView(R.layout.main_view);
		SlidingMenu sm = getSlidingMenu(); 
		sm.setFadeEnabled(true);
		sm.setFadeDegree(0.45f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setDragListener(this);
		sm.setOnClosedListener(this);
		sm.setOnOpenedListener(this);
		screenON();
		// This pushes the stored BPM into the BPM and drums views before their init calls below.
		loadPrefs();
		boolean isTablet = isTablet();
		initDataManager();
		DrumsView drums = drumsView();
		drums.init(this);

		PadsView pads = padsView();
		BPMView bp = bpmView();

		pads.init(this);
		bp.init(this);
		pads.setTablet(isTablet);

		// The pads are driven by the same player object that the drums view owns.
		pads.setPlayer(drums.getPlayer());
		createAd();
		_canSaveBeatName = true;
		// This schedules a delayed slide of the menu (see startMenuTimer).
		startMenuTimer();
	}
	
	
	/**
	 * An empty name is reported as null, so callers test only for null.
	 */
	public String getBeatName() {
		if (null == _beatName) return(null);
		if (_beatName.length() <= 0) return (null);
		return (_beatName);
	}
	
	public void dontSlideMenu() {
		try {
			getSlidingMenu().dontSlide();
		} catch (Throwable e) {
		}
	}

	protected void initDataManager() {
		_dataManager.reload(this);
	}
	
	public Player.EditLoop getBeat(int index) {
		return(_dataManager.getBeat(index));
	}
	
	/**
	 * The pads start before the drums; stopPlay undoes this in the reverse order.
	 */
	public void startPlay(boolean playBeforeRec) {
		padsView().play();
		drumsView().startPlay(playBeforeRec);
	}
	
	public void stopPlay() {
		drumsView().stopPlay();
		padsView().stop();
	}
	
	/**
	 * This does nothing while a lock is held, so the repeat call from onResume after onCreate
	 * takes no second lock. It is paired with screenOff in onPause and onDestroy.
	 */
	private void screenON() {
		if (null != _wakeLock) return;
		try {
			PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
			_wakeLock = mgr.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, 
					"com.example:kaboommetal");
			_wakeLock.acquire();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Throwable t) {
		}
	}

	private void screenOff() {
		if (null == _wakeLock) return;
		try {
			_wakeLock.release();
			_wakeLock = null;
		} catch (Throwable t) {
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		screenON();
		try {
			if (null != _adView) {
				_adView.resume();
			}
		} catch (Throwable t) {
		}
	}

	@Override
	protected void onPause() {
		try {
			// Playback stops before the wake lock is released, so nothing keeps playing with the
			// screen allowed to sleep.
			drumsView().stop();
			padsView().stop();
		} catch (Throwable e) {
		}
		screenOff();

		try {
			if (null != _adView) {
				_adView.pause();
			}
		} catch (Throwable t) {
		}

		super.onPause();
	}
	
	/**
	 * Reports a tablet when the physical diagonal is 6 inches or more; for example 1600x2560 px at
	 * 320 dpi gives 5 x 8 inches, a diagonal of about 9.43, so true, while 1080x1920 at 480 dpi
	 * gives 2.25 x 4, about 4.59, so false. Any exception yields false.
	 */
	public boolean isTablet() {
		boolean bRet = false;
		try {

			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			float x = dm.widthPixels/dm.xdpi;
			float y = dm.heightPixels/dm.ydpi;
			double dd = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
			bRet = (6.0 <= dd);

		} catch (Throwable t) {
		}
		return(bRet);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main, menu);
		// Kept so that updateMenu can refresh item states outside the framework's own menu
		// callbacks.
		_menu = menu;
		return(true);
	}

	@Override
	protected void onDestroy() {

		try {
			screenOff();
			stopMenuTimer();
			drumsView().stop();
			padsView().stop();
			if (null != _adView) {
				_adView.destroy();
				_adView = null;
			}
			// Cleared so the menu no longer calls back into this activity after it is destroyed.
			getSlidingMenu().setDragListener(null);
		} catch (Throwable e) {
		}

		try {
			if (null != _adView)
				_adView.destroy();
		} catch (Throwable t) {
		}
		super.onDestroy();
	}
	
	public DrumsView drumsView() {
		return(findViewById(R.id.drums));
	}

	public PadsView padsView() {
		return(findViewById(R.id.pads));
	}

	public BPMView bpmView() {
		return(findViewById(R.id.bpm_bar));
	}

	private void gotoVelmeVel() {
		try {
			Uri uriUrl = Uri.parse("http://drumapp.example/");
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(launchBrowser);
		} catch (Throwable e) {
		}

	}

	/**
	 * Every edit checks isPlaying first. A break inside a case's try block leaves the whole
	 * switch, so the edit is skipped after the toast. Deleting a bar or a beat only opens a
	 * confirmation; the work itself happens in actionConfirmed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_paste: {
				try {
					PadsView pads = padsView();

					if (pads.isPlaying()) {
						Toast.makeText(this, "Stop the beat to edit it.", Toast.LENGTH_LONG).show();
						break;
					}
					pads.paste();
				} catch (Throwable e) {
				}
			}
			break;

			case R.id.menu_clonebar: {
				try {
					PadsView pads = padsView();

					if (pads.isPlaying()) {
						Toast.makeText(this, "Stop the beat to edit it.", Toast.LENGTH_LONG).show();
						break;
					}
					pads.cloneTakt();
				} catch (Throwable e) {
				}
			}
			break;
			case R.id.menu_insertbar: {
				try {
					PadsView pads = padsView();

					if (pads.isPlaying()) {
						Toast.makeText(this, "Stop the beat to edit it.", Toast.LENGTH_LONG).show();
						break;
					}
					pads.insertTakt();
				} catch (Throwable e) {
				}
			}
			break;
			case R.id.menu_deletebar: {
				PadsView pads = padsView();

				if (pads.isPlaying()) {
					Toast.makeText(this, "Stop the beat to edit it.", Toast.LENGTH_LONG).show();
					break;
				}
				// At least one bar must remain; deleteBar checks this again after confirmation.
				if (pads.getTaktsCount() <= 1) {
					Toast.makeText(this, "Last bar can not be deleted", Toast.LENGTH_LONG).show();
					break;
				}

				String msg = "Delete bar \" " + pads.getBarName() + " \"";
				ConfirmDlg dlg = new ConfirmDlg(this, this, ACTION_DELETE_BAR, msg);
				dlg.show();
			}
			break;
			case R.id.menu_deletebeat: {
				PadsView pads = padsView();

				if (pads.isPlaying()) {
					Toast.makeText(this, "Stop the beat to edit it.", Toast.LENGTH_LONG).show();
					break;
				}
				Player.EditLoop b = pads.getBeat();
				if (null == b) break;
				String msg = "";
				String name = b.getName();
				if (null != name) {
					msg = "Beatname: " + name + "\n";
				}
				msg += "The whole beat will be deleted. \n"
						+ "Do you want to proceed?";
				ConfirmDlg dlg = new ConfirmDlg(this, this, ACTION_DELETE_BEAT, msg);
				dlg.show();
			}
			break;
			case R.id.menu_save: {
				PadsView pads = padsView();
				if (null == pads.getBeat()) break;
				saveBeat();
			}
			break;

			case R.id.menu_copy: {
				try {
					PadsView pads = padsView();

					if (pads.isPlaying()) {
						Toast.makeText(this, "Stop the beat to edit it.", Toast.LENGTH_LONG).show();
						break;
					}
					pads.copy();
					// A copy can make paste possible, so the paste item's enabled state is
					// refreshed at once.
					updateMenu();
				} catch (Throwable e) {
				}
			}
			break;
			case R.id.menu_about: {
				showAbout();
				break;
			}
		}
		// Every item, known or not, is reported as handled.
		return true;
	}

	private void showAbout() {
		try {
			AboutDlg dlg = new AboutDlg(this);
			dlg.setTitle(R.string.abouttitle);
			dlg.show();

		} catch (Throwable t) {
		}
	}

	private void loadPrefs() {
		try {
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			_bpm = pref.getFloat(BPM_KEY, 130);
			_beatName = pref.getString(BEAT_NAME, "");
			bpmView().setBPM(_bpm);
			drumsView().setBPM(_bpm);
		} catch (Throwable t) {
		}
	}

	private void savePrefs() {
		try {
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putFloat(BPM_KEY, _bpm);
			editor.putString(BEAT_NAME, _beatName);
			editor.commit();
		} catch (Throwable t) {
		}
	}

	public void onBPMChanged(float bpm) {
		try {
			PadsView pads = padsView();
			pads.setBPM(bpm);
			_bpm = bpm;
			savePrefs();
			BPMView bp = bpmView();
			bp.setBPM(_bpm);
			bp.postInvalidate();
		} catch (Throwable t) {
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This can be reached from updateMenu before onCreateOptionsMenu has stored a menu, hence
		// the null check.
		if (null == menu) return(false);

		try {
			PadsView pads = padsView();
			boolean canPaste = pads.canPaste();
			MenuItem mi = menu.findItem(R.id.menu_paste);
			if (null != mi) {
				// Paste is enabled only when the pads report something to paste.
				if (canPaste) {
					mi.setEnabled(true);
				} else {
					mi.setEnabled(false);
				}
			}
		} catch (Throwable e) {
		}
		return (true);
	}

	protected void updateMenu() {
		try {
			// Only from API 11 on is the stored menu refreshed here; older devices rely on the
			// framework calling onPrepareOptionsMenu each time the menu opens.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				onPrepareOptionsMenu(_menu);
			}
		} catch (Throwable t) {
		}
	}

	public LinearLayout admobParentView() {
		return(findViewById(R.id.banner_adview));
	}

	protected void createAd() {
		try {

			// Creation of the ad view is posted to the UI thread.
			runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					createAdPrv();
				} catch (Throwable t) {
				}
			}
			});

		} catch (Throwable t) {
		}
	}

	/**
	 * Load an advertisement if an internet connection exists.
	 */
	protected void createAdPrv() {
		try {
			// Without a network no AdView is made, so _adView stays null, and onResume, onPause
			// and onDestroy all check for that.
			if (!hasConnection()) return;

			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});

			_adView = new AdView(this);
			_adView.setAdUnitId(AD_UNIT_STANDARD_BANNER);
			_adView.setAdSize(AdSize.SMART_BANNER);
			_adView.setAdListener(new MyAdListener());

			LinearLayout layout = admobParentView();
			layout.addView(_adView);
			AdRequest ard = new AdRequest.Builder().build();
			_adView.loadAd(ard);

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * All callbacks are empty; ad events cause no action in the app.
	 */
	protected static class MyAdListener extends AdListener {

		public MyAdListener() {
			super();
		}

		@Override
		public void onAdClicked() {
		}

		@Override
		public void onAdClosed() {
		}

		@Override
		public void onAdFailedToLoad(LoadAdError err) {
		}

		@Override
		public void onAdImpression() {
		}

		@Override
		public void onAdLoaded() {
		}

		@Override
		public void onAdOpened() {
		}
	}

	/**
	 * True only when getActiveNetworkInfo returns a record; false when it returns null or anything
	 * throws.
	 */
	protected boolean hasConnection() {
		boolean bRet = false;

		try {
			ConnectivityManager cm = (ConnectivityManager)
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = cm.getActiveNetworkInfo();
			if (net != null) bRet = true;
		} catch (Throwable e) {
		}

		return(bRet);
	}
	
	/**
	 * Must run on the UI thread (see playerBeatChanged). It always shows the new beat. When saving
	 * is allowed it stores the beat's name, or an empty string for a null beat, and persists it
	 * with the BPM.
	 */
	public void playerBeatChangedPrv(Player.EditLoop beat) {
		PadsView pads = padsView();
		pads.setBeat(beat);
		pads.postInvalidate();
		if (_canSaveBeatName) {
			_beatName = "";
			if (null != beat) {
				_beatName = beat.getName();
			}
			savePrefs();
		}
	}
	
	/**
	 * The player may call this from any thread, so the update is wrapped in BeatChangerUI and run
	 * on the UI thread.
	 */
	public void playerBeatChanged(Player.EditLoop beat) {
		runOnUiThread(new BeatChangerUI(beat));
	}
	
	class BeatChangerUI implements Runnable {
		protected Player.EditLoop _beat=null;
		protected BeatChangerUI(Player.EditLoop beat) {
			_beat = beat;
		}
		
		@Override
		public void run() {
			try {
				playerBeatChangedPrv(_beat);
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onDrag() {
		try {
			padsView().onParentDrag();
		} catch (Throwable e) {
		}
	}

	public DataManager getDataManager() {
		return(_dataManager);
	}
	
	/**
	 * Null names are ignored. The name is set on the beat before saving, and the changed flag and
	 * beat list are updated only when the save succeeds; a failed save is told with a toast.
	 */
	@Override
	public void onSaveBeat(String beatName) {
		// Any null input or missing beat returns quietly before the beat is renamed.
		if (null == beatName) return;
		if (null == _dataManager) return;

		try {
			Player.EditLoop beat = padsView().getBeat();
			if (null == beat) return;
			beat.setName(beatName);
			if (_dataManager.saveBeat(this, beat)) {
				Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
				padsView().setBeatChanged(false);
				// The drums view's beat list is rebuilt with the saved name passed in.
				drumsView().setBeatsList(this, beatName);
			} else {
				msg("Beat not saved");
			}
		} catch (Throwable e) {
		}
	}
	
	public void deleteBar() {
		try {
			PadsView pads = padsView();
			if (pads.getTaktsCount() <= 1) return;
			pads.deleteTakt();
		} catch (Throwable e) {
		}
	}
	
	/**
	 * The current beat is replaced with an empty loop whose pattern follows the bar length: 12
	 * selects EMPTYLOOP3, and any other length selects EMPTYLOOP4. The stored copy is removed only
	 * when the beat has a name. The changed flag is cleared, the list is rebuilt with no name, and
	 * the menu is opened.
	 */
	public void deleteBeat() {
		try {
			PadsView pads = padsView();
			Player.EditLoop beat = pads.getBeat();
			if (null == beat) return;

			Player.EditLoop empty=null;
			if (12 == beat.getTaktLen()) {
				empty = new Player.EditLoop(16,Player.EMPTYLOOP3);
			} else {
				empty = new Player.EditLoop(16,Player.EMPTYLOOP4);
			}
			
			String name = beat.getName();
			if (null != name) {
				_dataManager.removeBeat(this, name);
			}

			DrumsView drums = drumsView();
			drums.setBeat(empty);
			pads.setBeatChanged(false);
			drums.setBeatsList(this, null);
			getSlidingMenu().showMenu();
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Each known action runs its step and then requests garbage collection; an unknown id only
	 * requests collection.
	 */
	@Override
	public void actionConfirmed(int id) {
		if (ACTION_DELETE_BAR==id) {
			deleteBar();
			System.gc();
			return;
		}
		if (ACTION_DELETE_BEAT==id) {
			deleteBeat();
			System.gc();
			return;
		}
		if (ACTION_DIRTY_BEAT==id) {
			saveBeat();
			System.gc();
			return;
		}
		System.gc();
	}
	
	/**
	 * Returns false only while the pads hold unsaved changes; if the check throws, changing is
	 * allowed.
	 */
	public boolean canChangeBeat() {
		boolean bRet = true;
		try {
			
			if (padsView().isChanged()) {
				bRet = false;
			}
			
		} catch (Throwable e) {
		}
		return(bRet);
	}
	
	public void dirtyBeatDlg() {
		try {
			String msg = "The current beat was changed. \n" +
					" Do you want to save it?";
			ConfirmDlg cfm = new ConfirmDlg(this, this, ACTION_DIRTY_BEAT, msg);
			cfm.show();
			// The changed flag is cleared as soon as the dialog appears, whatever the user
			// answers, so the next back press is not intercepted again.
			padsView().setBeatChanged(false);
		} catch (Throwable e) {
		}
	}

	protected void saveBeat() {
		try {
			Player.EditLoop beat = padsView().getBeat();
			if (null == beat) return;
			SaveDlg.show(this, this, beat.getName());
		} catch (Throwable e) {
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			if (null == event) return (super.dispatchKeyEvent(event));
			
			int iKeyCode = event.getKeyCode();

			// A back press with the menu showing gets default handling. With the menu hidden and
			// unsaved changes, the save prompt is shown and the key is consumed. Every other case
			// falls through to default handling.
			if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
					(iKeyCode == KeyEvent.KEYCODE_BACK)) {

				SlidingMenu sm = getSlidingMenu();
				
				if (sm.isMenuShowing()) {
					return(super.dispatchKeyEvent(event));
				}
				
				if (padsView().isChanged()) {

					dirtyBeatDlg();
					return(true);

				}
			}
		} catch (Throwable e) {
		} 
		return (super.dispatchKeyEvent(event));
	}
	
	private Timer _startMenuTimer = null;

	/**
	 * Any earlier timer is cancelled first, so only one delayed slide is ever pending. A daemon
	 * timer fires once after 600 ms, and its task hops to the UI thread to call showMenuSlow.
	 */
	private void startMenuTimer() {
		stopMenuTimer();
		_startMenuTimer = new Timer(true);
		TimeDelaySlide delay = new TimeDelaySlide();
		_startMenuTimer.schedule(delay, 600);
	}

	/**
	 * Safe to call when no timer exists; onDestroy uses it so that no slide fires after teardown.
	 */
	private void stopMenuTimer() {
		if (null == _startMenuTimer) return;
		try {
			_startMenuTimer.cancel();
			_startMenuTimer.purge();
			_startMenuTimer = null;
		} catch (Throwable t) {
		}
	}
	
	class TimeDelaySlide extends TimerTask {
		
		@Override
		public void run() {
			try {
				showMenuOnUI();
			} catch (Throwable t) {
			}
		}
		
	}
	
	protected void showMenuOnUI() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					showMenuSlow();
				} catch (Throwable t) {
				}
			}
		});
	}
	
	@Override
	public void onOpened() {
		try {
		} catch (Throwable e) {
		}
	}

	
	/**
	 * After the menu closes, the drums view scrolls the current beat into view and redraws.
	 */
	@Override
	public void onClosed() {
		try {
			DrumsView drums = drumsView();
			drums.makeBeatVisible();
			drums.postInvalidate();
		} catch (Throwable e) {
		}
	}
	
	public void msg(String s) {
		try {
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		} catch (Throwable t) {
		}
	}

}
