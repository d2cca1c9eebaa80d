/*
 * Stand-in for the SlidingMenu library's activity, which no registry here serves: a small working
 * replacement written from this app's calls. Its content view is a SlidingMenu, with the layout of
 * setContentView above and that of setBehindContentView behind.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends Activity {

	private static final int SLOW_DURATION = 1000;

	private SlidingMenu _slidingMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_slidingMenu = new SlidingMenu(this);
		super.setContentView(_slidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		_slidingMenu.setContent(inflate(layoutResID));
	}

	/**
	 * Never calling this goes unchecked in this stub, unlike SlidingMenu, which throws in
	 * onPostCreate.
	 */
	public void setBehindContentView(int layoutResID) {
		_slidingMenu.setMenu(inflate(layoutResID));
	}

	private View inflate(int layoutResID) {
		return getLayoutInflater().inflate(layoutResID, _slidingMenu, false);
	}

	public SlidingMenu getSlidingMenu() {
		return _slidingMenu;
	}

	public void showMenu() {
		_slidingMenu.showMenu();
	}

	public void showMenuSlow() {
		_slidingMenu.showMenu(SLOW_DURATION);
	}

	/** Back while the menu shows closes it. */
	@Override
	public void onBackPressed() {
		if (_slidingMenu.isMenuShowing())
			_slidingMenu.showContent();
		else
			super.onBackPressed();
	}
}
