package com.velmevel.kmetal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;

/** Starts DrumPads from its launcher intent and drives it through touches, menu items and the clock. */
class AppDriver {
  final ActivityController<DrumPads> controller;
  final DrumPads activity;
  private long downTime = 0;

  AppDriver() {
    // The launcher intent starts DrumPads as a tap on its icon would.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.velmevel.kmetal");
    controller = Robolectric.buildActivity(DrumPads.class, launcher).setup();
    activity = controller.get();
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Advances the clock, running what falls due on the way. */
  static void advance(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Waits for the start timer (600 ms, real time) to slide the menu in, and its slide to end. */
  AppDriver menuShown() throws InterruptedException {
    // The timer runs on real time, so advancing the clock cannot fire it. This waits up to 100 ×
    // 50 ms and runs posted work after each wait.
    for (int i = 0; i < 100 && !activity.getSlidingMenu().isMenuShowing(); i++) {
      Thread.sleep(50);
      idle();
    }
    // Lets the slide animation finish.
    advance(1500);
    return this;
  }

  /** Closes the menu the start timer opened, so the content shows. */
  AppDriver contentShown() throws InterruptedException {
    menuShown();
    activity.getSlidingMenu().showContent();
    advance(500);
    return this;
  }

  /** A touch at (x, y) in v's own coordinates, sent through the window as the screen would. */
  boolean touch(View v, int action, float x, float y) {
    int[] at = new int[2];
    v.getLocationInWindow(at);
    // Under Robolectric this is the paused test clock. downTime is kept so MOVE and UP carry their
    // gesture's down time.
    long now = SystemClock.uptimeMillis();
    if (action == MotionEvent.ACTION_DOWN)
      downTime = now;
    // Window coordinates, because the event enters at the decor view.
    MotionEvent ev = MotionEvent.obtain(downTime, now, action, at[0] + x, at[1] + y, 0);
    boolean handled = activity.getWindow().getDecorView().dispatchTouchEvent(ev);
    ev.recycle();
    idle();
    return handled;
  }

  void tap(View v, float x, float y) {
    touch(v, MotionEvent.ACTION_DOWN, x, y);
    touch(v, MotionEvent.ACTION_UP, x, y);
  }

  /** A drag in even steps, ending with the finger lifted. */
  void drag(View v, float x0, float y0, float x1, float y1, int steps) {
    touch(v, MotionEvent.ACTION_DOWN, x0, y0);
    for (int i = 1; i <= steps; i++) {
      // Each move comes 10 ms after the last, so the views see a finite speed.
      advance(10);
      touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
    }
    touch(v, MotionEvent.ACTION_UP, x1, y1);
  }

  void menu(int itemId) {
    shadowOf(activity).clickMenuItem(itemId);
    idle();
  }

  /** Presses OK on the latest ConfirmDlg. */
  static void confirm() {
    Dialog dlg = ShadowDialog.getLatestDialog();
    dlg.findViewById(R.id.okBtn).performClick();
    idle();
  }

  /** The SoundPool that the player plays through. */
  ShadowSoundPool sounds() throws Exception {
    // The pool is a private field of SoundPlayer, so it is read by reflection.
    Field pool = SoundPlayer.class.getDeclaredField("_soundPool");
    pool.setAccessible(true);
    return shadowOf((SoundPool) pool.get(drums().getPlayer()._sound));
  }

  DrumsView drums() {
    return activity.drumsView();
  }

  PadsView pads() {
    return activity.padsView();
  }

  static AlertDialog latestAlert() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }
}
