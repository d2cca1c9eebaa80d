/*
 * Shows a modal prompt for a beat name and passes an accepted name to an OnSaveListener. show
 * inflates the savedlg layout and attaches InputFilterName to the name field, so bad characters
 * and over-long names are blocked while typing. It wires the Ok button to DlgBtnListener, which
 * rereads the field, checks it again with isValid, and then either calls onSaveBeat or shows a
 * toast. Any Throwable while building the dialog or handling Ok is swallowed.
 */
package com.velmevel.kmetal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SaveDlg
{
  /**
   * Receives the name only after it passes isValid.
   */
  public static interface OnSaveListener
  {
    public void onSaveBeat(String name);
  }

  public static void show(Context context, OnSaveListener listener, String defName)
  {
    try
    {
      LayoutInflater li = LayoutInflater.from(context);
      View promptsView = li.inflate(R.layout.savedlg, null);
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
      alertDialogBuilder.setView(promptsView);
      alertDialogBuilder.setTitle("Save beat");
      final EditText nameEditText = promptsView.findViewById(R.id.name);
      nameEditText.setFilters(new InputFilter[] { new InputFilterName() });
      // A null default leaves the field empty.
      if (defName != null)
        nameEditText.setText(defName);
      else
        nameEditText.setText("");
      // The standard Ok button closes the dialog whether or not the name is accepted, so a
      // rejected name only produces the toast and the dialog must be opened again.
      alertDialogBuilder.setPositiveButton("Ok", new DlgBtnListener(listener, promptsView, context));
      alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int id)
        {
          dialog.cancel();
        }
      });
      alertDialogBuilder.show();
    }
    catch (Throwable t)
    {}
  }

  /**
   * In an InputFilter, returning source accepts the edit and returning "" rejects it. Here an
   * empty source, as from a deletion, returns "", and so does an edit that would make the name
   * 22 chars or longer or put one of * ? . ( ), newline or tab in it.
   */
  protected static class InputFilterName implements InputFilter
  {
    public InputFilterName()
    {
    }
    
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
      try
      {
        if (source.length() <= 0)
          return "";
        // Builds the text as it would read after the edit: dest "Rock" with dstart and dend 4 and
        // source "1" gives "Rock1", which passes, while source "." would give "Rock.", which is
        // refused.
        String newString = dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend);
        if (newString.length() >= 22)
          return "";
        if (newString.indexOf('*') >= 0)
          return "";
        if (newString.indexOf('?') >= 0)
          return "";
        if (newString.indexOf('.') >= 0)
          return "";
        if (newString.indexOf('\n') >= 0)
          return "";
        if (newString.indexOf('\t') >= 0)
          return "";
        if (newString.indexOf('(') >= 0)
          return "";
        if (newString.indexOf(')') >= 0)
          return "";
      }
      catch (NumberFormatException nfe)
      {
        return "";
      }
      return source;
    }
  }

  /**
   * Keeps the inflated dialog view so the name is read at the moment Ok is pressed, not when the
   * dialog is built.
   */
  protected static class DlgBtnListener implements DialogInterface.OnClickListener
  {
    OnSaveListener _listener = null;
    View _dlgView = null;
    Context _context = null;
    
    public DlgBtnListener(OnSaveListener listener, View dlgView, Context context)
    {
      super();
      _listener = listener;
      _context = context;
      _dlgView = dlgView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      try
      {
        if (_dlgView == null)
          return;
        EditText nameEditText = _dlgView.findViewById(R.id.name);
        String name = nameEditText.getText().toString();   
        // Checked again here because the field can still be empty, for example when defName was
        // null.
        if (!isValid(name))
          Toast.makeText(_context,"Invalid name or empty name. Avaid symbols * ? ( ) . ", Toast.LENGTH_LONG).show();
        else
          _listener.onSaveBeat(name);
      }
      catch (Throwable t)
      {}
    }
    
    /**
     * Accepts 1 to 21 characters free of * ? . ( ), newline and tab, the same set the filter
     * enforces; null or empty gives false.
     */
    private boolean isValid(String name)
    {
      if (name == null)
        return false;
      try
      {
        int sl = name.length();
        if (sl <= 0)
          return false;
        if (sl >= 22)
          return false;
        if (name.indexOf('*') >= 0)
          return false;
        if (name.indexOf('?') >= 0)
          return false;
        if (name.indexOf('.') >= 0)
          return false;
        if (name.indexOf('\n') >= 0)
          return false;
        if (name.indexOf('\t') >= 0)
          return false;
        if (name.indexOf('(') >= 0)
          return false;
        if (name.indexOf(')') >= 0)
          return false;
      }
      catch (NumberFormatException nfe)
      {
        return true;
      }
      return true;
    }
  }

}
