/*
 * Checks that MarkdownFormatter drops its markers from the text and marks the enclosed words with
 * spans: double asterisks give one bold StyleSpan, underscores one UnderlineSpan, and triple
 * asterisks two StyleSpans of different styles over the same letter.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkdownFormatterTest {
    @Test
    public void boldItalicAndUnderlineBecomeSpans() {
        SpannableString s = new MarkdownFormatter("a **bold** and _under_").toSpannable();
        assertEquals("a bold and under", s.toString());
        StyleSpan[] styles = s.getSpans(0, s.length(), StyleSpan.class);
        assertEquals(1, styles.length);
        assertEquals(Typeface.BOLD, styles[0].getStyle());
        assertEquals("bold", s.subSequence(s.getSpanStart(styles[0]), s.getSpanEnd(styles[0])).toString());
        UnderlineSpan[] under = s.getSpans(0, s.length(), UnderlineSpan.class);
        assertEquals(1, under.length);
        // Span offsets are in the stripped text: "a bold and " has 11 characters, so the underline
        // starts at 11.
        assertEquals(11, s.getSpanStart(under[0]));
    }

    @Test
    public void tripleAsterisksAreBoldItalicNotSplit() {
        SpannableString s = new MarkdownFormatter("***x***").toSpannable();
        assertEquals("x", s.toString());
        StyleSpan[] styles = s.getSpans(0, s.length(), StyleSpan.class);
        assertEquals(2, styles.length);
        // Two spans that differ in style show the triple marker was read as bold plus italic, not
        // as bold applied twice.
        assertTrue(styles[0].getStyle() != styles[1].getStyle());
    }
}
