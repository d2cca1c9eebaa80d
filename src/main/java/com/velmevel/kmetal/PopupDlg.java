/*
 * Dialog that shows a web page in a WebView inflated from its layout.
 */
package com.velmevel.kmetal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

public class PopupDlg extends Dialog {

	public PopupDlg(Context context) {
		super(context);
	}
	public WebView webView() {
		return (findViewById(R.id.popupweb));
	}	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		try {
			// The content must be set before webView() can find the view; failures are only
			// printed.
			setContentView(R.layout.popup);					
			WebView popupweb = webView();
			popupweb.getSettings().setJavaScriptEnabled(true);
			popupweb.loadUrl("https://popup.example/newapps/popup.html");
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
