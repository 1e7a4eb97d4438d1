package com.qihoo360.accounts.ui.text.html;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.xml.sax.XMLReader;

/**
 * Stand-in for the account SDK's HTML tag handler (the account SDK is not available): text in
 * a tag that Html does not know (e.g. &lt;qihoo&gt;..&lt;/qihoo&gt;) is drawn in the set colour.
 */
public class QihooHtmlTagHandler implements Html.TagHandler {

    private int color;
    private int start = -1;

    public QihooHtmlTagHandler(Context context) {
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening) {
            start = output.length();
        } else if (start >= 0 && start < output.length()) {
            output.setSpan(new ForegroundColorSpan(color), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = -1;
        }
    }
}
