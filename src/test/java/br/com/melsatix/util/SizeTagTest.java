package br.com.melsatix.util;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * OrcamentoActivity mails a quote built as HTML whose body sits in a custom &lt;size&gt; tag
 * inside a monospace font, read back through Util.fromHtml with a SizeTag.
 */
@RunWith(RobolectricTestRunner.class)
public class SizeTagTest {

    @Test
    public void sizesTheTaggedQuoteAndKeepsItsText() {
        String html = "<html><body><font face=\"monospace\"><size>"
                + "&nbsp;&nbsp;ORÇAMENTO&nbsp;&nbsp;<br>"
                + "TOTAL: ____ 95,00<br>"
                + "</size></font></body></html>";

        Spanned quote = Util.fromHtml(html, null, new SizeTag(20));

        String text = "\u00A0\u00A0ORÇAMENTO\u00A0\u00A0\nTOTAL: ____ 95,00\n";
        assertEquals(text, quote.toString());
        AbsoluteSizeSpan[] spans = quote.getSpans(0, quote.length(), AbsoluteSizeSpan.class);
        assertEquals(1, spans.length);
        assertEquals(20, spans[0].getSize());
        assertEquals(0, quote.getSpanStart(spans[0]));
        assertEquals(text.length(), quote.getSpanEnd(spans[0]));
    }
}
