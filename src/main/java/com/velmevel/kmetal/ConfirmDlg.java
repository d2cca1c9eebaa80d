/*
 * Shows a dialog with a message and OK and Cancel buttons. OK hands the action code the dialog was
 * built with to the listener.
 */
package com.velmevel.kmetal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ConfirmDlg extends Dialog implements View.OnClickListener {
	
	private ConfirmDlgResultListener _listener = null;
	private int _action = 0;
	private String _msg = "";

	public ConfirmDlg(Context context, ConfirmDlgResultListener listener, int action, String msg) {
		super(context, R.style.FullHeightDialog);
		_listener = listener;
		_action = action;
		// A null message leaves the text empty.
		if( msg != null)
			_msg = msg;
	}
	
	private TextView infoText()
	{
		return findViewById(R.id.info_text1);
	}

	private Button OKBtn()
	{
		return findViewById(R.id.okBtn);
	}

	private Button CancelBtn()
	{
		return findViewById(R.id.cancelBtn);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try
		{
			// The buttons and text exist only after setContentView, so the lookups must follow it.
			setContentView(R.layout.confirmdlg);
			
			OKBtn().setOnClickListener(this);
			CancelBtn().setOnClickListener(this);

			infoText().setText( _msg);
		}catch (Throwable e) {			
		}
	}

	//
	//	android.view.View.OnClickListener impl
	//
	@Override
	public void onClick(View v) {
		
		if( v == null)
			return;
		try
		{
			// The buttons are looked up again on each click and compared by identity. OK notifies
			// the listener before dismissing, while Cancel only dismisses.
			if( v == OKBtn())
			{
				if( _listener != null)
					_listener.actionConfirmed(_action);
				
				dismiss();
			}
			else if( v == CancelBtn()) {
				dismiss();
			}
		}catch (Throwable e) {			
		}
	}

	/**
	 * The action is the caller's own code, returned unchanged so that one listener can tell its
	 * dialogs apart.
	 */
	public interface ConfirmDlgResultListener
	{
		public void actionConfirmed(int action);
	}
}
