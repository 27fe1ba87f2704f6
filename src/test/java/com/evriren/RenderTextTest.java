/*
 * Tests renderText, which draws text and hands the engine a bitmap plus the text's real width and
 * height. Expected sizes are computed with a default TextPaint at the same size. The test checks
 * wrapping within a width, and what happens when text is too tall: ellipsis on the last line that
 * fits, or shrinking. It also covers centring against the widest line, power-of-two bitmap sizes,
 * and the rule that too many lines render nothing.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextPaint;

import com.mivadex.host.ShadowAMTRoot;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** renderText: the bitmap the engine gets, and the wrapping, ellipsis, shrink and centring rules. */
public class RenderTextTest extends GameTest
{
    private static final int SIZE = 20;

    private ShadowAMTRoot.Call render(String text, int maxWidth, int underline, int maxHeight, boolean center,
                                      boolean ellipsize, boolean powerOf2)
    {
        // Counting calls before and after checks that exactly one completion is recorded before
        // renderText returns, with no waiting.
        int before = ShadowAMTRoot.calls("onRenderTextComplete").size();
        assertTrue(AMTRoot.renderText(text.getBytes(StandardCharsets.UTF_8), false, maxWidth, "", SIZE, 0xFFFFFF,
                underline, maxHeight, center, false, ellipsize, powerOf2));
        assertEquals(before + 1, ShadowAMTRoot.calls("onRenderTextComplete").size());
        return ShadowAMTRoot.last("onRenderTextComplete");
    }

    private static float spacing(int size)
    {
        TextPaint paint = new TextPaint();
        paint.setTextSize(size);
        // The font spacing of a default paint at this size is the line height that the expected
        // heights are built from.
        return paint.getFontSpacing();
    }

    private static float width(String text)
    {
        TextPaint paint = new TextPaint();
        paint.setTextSize(SIZE);
        return paint.measureText(text);
    }

    /** The leftmost drawn column within rows [top, bottom), or -1. */
    private static int leftmostInk(Bitmap b, int top, int bottom)
    {
        // Scanning whole columns from the left means the first hit is the smallest x that has any
        // ink.
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = top; y < bottom; y++)
                if (Color.alpha(b.getPixel(x, y)) > 0)
                    return x;
        return -1;
    }

    @Test
    public void textIsDrawnAndItsRealSizeReported()
    {
        ShadowAMTRoot.Call done = render("Hello", 0, 0, 0, false, false, false);
        Bitmap bitmap = (Bitmap) done.arg(0);
        int w = (Integer) done.arg(1);
        int h = (Integer) done.arg(2);
        // Without rounding, the width is the measured width rounded up, the height is one line's
        // spacing rounded up, and the bitmap is exactly the real width.
        assertEquals((int) Math.ceil(width("Hello")), w);
        assertEquals((int) Math.ceil(spacing(SIZE)), h);
        assertEquals(w, bitmap.getWidth());
        assertTrue(leftmostInk(bitmap, 0, h) >= 0);
    }

    @Test
    public void powerOfTwoRoundsTheBitmapUpButNotTheRealSize()
    {
        ShadowAMTRoot.Call done = render("Hello world", 0, 0, 0, false, false, true);
        Bitmap bitmap = (Bitmap) done.arg(0);
        int w = (Integer) done.arg(1);
        // highestOneBit(w - 1) * 2 is the smallest power of two at or above w: w = 100 gives 64 *
        // 2 = 128, and w = 64 gives 32 * 2 = 64.
        assertEquals(Integer.highestOneBit(w - 1) * 2, bitmap.getWidth());
        assertEquals(Integer.bitCount(bitmap.getHeight()), 1);
        assertTrue(bitmap.getHeight() >= (Integer) done.arg(2));
    }

    @Test
    public void linesWrapAtSpacesWithinTheWidth()
    {
        // The width fits "word word" with a pixel to spare, so five words break into "word word",
        // "word word" and "word", three lines.
        int maxWidth = (int) Math.ceil(width("word word")) + 1;
        ShadowAMTRoot.Call done = render("word word word word word", maxWidth, 0, 0, false, false, false);
        assertTrue((Integer) done.arg(1) <= maxWidth);
        assertEquals((int) Math.ceil(3 * spacing(SIZE)), done.arg(2));
    }

    @Test
    public void textTooTallIsEllipsizedOnTheLastLineThatFits()
    {
        int maxWidth = (int) Math.ceil(width("word word")) + 1;
        // A height of 2.5 lines holds two full lines while six words need three, so the second
        // line is ellipsized and the height is two lines.
        int maxHeight = (int) (2.5f * spacing(SIZE));
        ShadowAMTRoot.Call done = render("word word word word word word", maxWidth, 0, maxHeight, false, true, false);
        assertEquals((int) Math.ceil(2 * spacing(SIZE)), done.arg(2));
        assertTrue((Integer) done.arg(1) <= maxWidth);
    }

    @Test
    public void textTooTallWithoutEllipsisShrinksUntilItFits()
    {
        int maxWidth = (int) Math.ceil(width("word word")) + 1;
        // Three words need two lines but only 1.5 fit; with no ellipsis the text shrinks until its
        // height fits, yet it must not vanish.
        int maxHeight = (int) (1.5f * spacing(SIZE));
        ShadowAMTRoot.Call done = render("word word word", maxWidth, 0, maxHeight, false, false, false);
        assertTrue((Integer) done.arg(2) <= maxHeight);
        assertTrue((Integer) done.arg(2) > 0);
    }

    @Test
    public void centredLinesAreCentredOnTheWidestLine()
    {
        int lineHeight = (int) spacing(SIZE);
        Bitmap left = (Bitmap) render("WWWWWWWW\nii", 0, 0, 0, false, false, false).arg(0);
        // Rows from 2 px below the first line to the end of the second isolate "ii"; aligned left,
        // its ink starts within 2 px of the edge.
        assertTrue(leftmostInk(left, lineHeight + 2, 2 * lineHeight) <= 2);
        ShadowAMTRoot.Call centred = render("WWWWWWWW\nii", 0, 0, 0, true, false, false);
        int iw = (Integer) centred.arg(1);
        int inkX = leftmostInk((Bitmap) centred.arg(0), lineHeight + 2, 2 * lineHeight);
        // Centred, "ii" starts at half the space left over on the widest line, (iw - width) / 2,
        // within 3 px.
        assertEquals((iw - width("ii")) / 2, inkX, 3);
    }

    @Test
    public void underlineFollowsEachCall()
    {
        Bitmap plain = (Bitmap) render("Hi", 0, 0, 0, false, false, false).arg(0);
        Bitmap underlined = (Bitmap) render("Hi", 0, 1, 0, false, false, false).arg(0);
        Bitmap plainAgain = (Bitmap) render("Hi", 0, 0, 0, false, false, false).arg(0);
        assertFalse(plain.sameAs(underlined));
        // The third render matches the first, so an underline does not carry over into later
        // calls.
        assertTrue(plain.sameAs(plainAgain));
    }

    @Test
    public void tooManyLinesRenderNothing()
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++)
            text.append("a\n");
        // At 200 lines, renderText returns false and never reports completion.
        assertFalse(AMTRoot.renderText(text.toString().getBytes(StandardCharsets.UTF_8), false, 0, "", SIZE, 0,
                0, 0, false, false, false, false));
        assertNull(ShadowAMTRoot.last("onRenderTextComplete"));
    }
}
