package br.com.melsatix.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import org.xml.sax.XMLReader;

/**
 * Handles the custom &lt;size&gt; tag, which Html.fromHtml does not know: the text between
 * &lt;size&gt; and &lt;/size&gt; gets the size given here, in pixels.
 */
public class SizeTag implements Html.TagHandler {

    private final int size;
    private int start;

    public SizeTag(int size) {
        this.size = size;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("size")) {
            if (opening) {
                start = output.length();
            } else {
                output.setSpan(new AbsoluteSizeSpan(size), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
