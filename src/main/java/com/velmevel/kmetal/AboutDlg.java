/*
 * Shows a full-height dialog whose two text views are filled with HTML read from two raw
 * resources, given a fixed link color and auto-linked. readRawTextFile reads a resource through
 * the context kept from the constructor, so onCreate calls it twice and only then drops that
 * reference. Any error during setup is swallowed, leaving whatever content was already set.
 */
package com.velmevel.kmetal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDlg extends Dialog
{
    private Context mContext = null;
	
    public AboutDlg(Context context)
    {
        super(context, R.style.FullHeightDialog);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            setContentView(R.layout.about);
            TextView text = findViewById(R.id.info_text1);
            text.setText(Html.fromHtml(readRawTextFile(R.raw.about1)));
            text.setLinkTextColor(0xfff5b23d);
            Linkify.addLinks(text, Linkify.ALL);
			
            TextView text2 = findViewById(R.id.info_text2);
            text2.setText(Html.fromHtml(readRawTextFile(R.raw.about2)));
            text2.setLinkTextColor(0xfff5b23d);
            Linkify.addLinks(text2, Linkify.ALL);
            // Cleared only after both reads, because readRawTextFile dereferences it; any later
            // call fails inside its catch and returns null.
            mContext = null;
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Lines are appended with no separator, so line breaks in the resource disappear from the
     * result; any error, including an unset context, yields null.
     */
    public String readRawTextFile(int id)
    {
        try (InputStream is = mContext.getResources().openRawResource(id))
        {
            InputStreamReader reader = new InputStreamReader(is);
            BufferedReader buffer = new BufferedReader(reader);
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = buffer.readLine()) != null)
                text.append(line);
            return text.toString();
        }
        catch (Throwable e)
        {
        }
        return null;
    }
}
