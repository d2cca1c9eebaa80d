/*
 * Robolectric tests of the app's dialogs. AboutDlg is opened through the running app's menu, while
 * PopupDlg and SaveDlg are shown on a bare Activity so no app start-up is involved. The text
 * helper reads the text a TextView shows, which is how the test can tell rendered HTML from raw
 * markup.
 */
package com.velmevel.kmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

  private static String text(Dialog dlg, int id) {
    return ((TextView) dlg.findViewById(id)).getText().toString();
  }

  /** About opens AboutDlg with both HTML texts rendered. */
  @Test
  public void aboutShowsBothTexts() {
    AppDriver app = new AppDriver();
    app.menu(R.id.menu_about);
    Dialog dlg = ShadowDialog.getLatestDialog();
    assertTrue(dlg instanceof AboutDlg);
    assertTrue(dlg.isShowing());
    assertTrue(text(dlg, R.id.info_text1).contains("five drum lanes"));
    assertTrue(text(dlg, R.id.info_text2).startsWith("How to use it"));
    // A leftover "<p>" would mean the HTML was shown as raw text instead of rendered.
    assertFalse(text(dlg, R.id.info_text2).contains("<p>"));
    app.controller.pause().stop().destroy(); // cancels the start timer, which would slide the menu in a later test
  }

  /** PopupDlg, when shown, loads its page into its WebView with JavaScript on. */
  @Test
  public void popupLoadsItsPage() {
    // A plain Activity is enough, since the dialog only needs a context to show in.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    PopupDlg dlg = new PopupDlg(activity);
    dlg.show();
    // The page is loaded by show(); the WebView's shadow records the last URL it was asked to
    // load.
    assertEquals("https://popup.example/newapps/popup.html", shadowOf(dlg.webView()).getLastLoadedUrl());
    assertTrue(dlg.webView().getSettings().getJavaScriptEnabled());
  }

  /** SaveDlg name rules: empty, 22+ chars and each of * ? . ( ) newline tab refused with a toast. */
  @Test
  public void saveDlgRefusesBadNamesAndAcceptsFineOne() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    List<String> saved = new ArrayList<>();
    // The second name is 22 characters, one over the limit; each of the others carries exactly one
    // refused character.
    String[] bad = {"", "abcdefghijklmnopqrstuv", "a*", "a?", "a.", "a(", "a)", "a\nb", "a\tb"};
    for (String name : bad) {
      SaveDlg.show(activity, saved::add, name);
      AppDriver.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      AppDriver.idle();
    }
    // Exactly one toast per refused name, and the listener was never called.
    assertEquals(bad.length, ShadowToast.shownToastCount());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid name or empty name"));
    assertTrue(saved.isEmpty());
    // At 21 characters this name sits right at the limit and is accepted.
    SaveDlg.show(activity, saved::add, "Fine name - 21 chars");
    AppDriver.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppDriver.idle();
    // The listener gets the name exactly as typed.
    assertEquals(List.of("Fine name - 21 chars"), saved);
  }
}
