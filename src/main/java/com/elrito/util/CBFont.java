/*
 * Applies one typeface to a whole text. The static helpers get a face from the shared TYPEFACE
 * holder, wrap the text in a SpannableString and attach one CBFont span over its full length. The
 * span sets that face on the paint each time the text is measured or drawn. Typefaces loads each
 * face from assets/fonts on first request and keeps it, so later calls reuse one instance. The
 * resource-id overloads resolve strings through ScanBizCardApplication, which must already exist.
 */
package com.elrito.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.fenbetec.ScanBizCardApplication;

/**
 * A span that draws its text in one typeface, and the holder of the app's Museo Sans faces
 * (TYPEFACE), which are loaded once from assets/fonts.
 */
public class CBFont extends MetricAffectingSpan {

    /**
     * One shared holder, created when CBFont is first loaded; the faces themselves load only when
     * first asked for.
     */
    public static final Typefaces TYPEFACE = new Typefaces();

    private final Typeface typeface;

    public CBFont(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Measuring and drawing must use the same face; otherwise text is measured in one font,
        // drawn in another and laid out at the wrong width.
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(typeface);
        // ORs in subpixel positioning and keeps flags already set, such as anti-aliasing.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    private static CharSequence styled(CharSequence text, Typeface typeface) {
        SpannableString styled = new SpannableString(text);
        // Covers 0 to length, so all of the text is styled. EXCLUSIVE_EXCLUSIVE keeps text later
        // inserted at either end outside the span.
        styled.setSpan(new CBFont(typeface), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    private static String string(int resId) {
        // A resource id that names no string makes getString throw Resources.NotFoundException.
        return ScanBizCardApplication.getInstance().getString(resId);
    }

    public static CharSequence getMuseo300Font(int resId) {
        return styled(string(resId), TYPEFACE.museoSans300());
    }

    public static CharSequence getMuseo300Font(String text) {
        return styled(text, TYPEFACE.museoSans300());
    }

    public static CharSequence getMuseo500Font(String text) {
        return styled(text, TYPEFACE.museoSans500());
    }

    public static CharSequence getMuseo700Font(int resId) {
        return styled(string(resId), TYPEFACE.museoSans700());
    }

    /**
     * Uses the same face as getMuseo500Font, but takes a string resource id.
     */
    public static CharSequence forActionBar(int resId) {
        return styled(string(resId), TYPEFACE.museoSans500());
    }

    public static class Typefaces {

        /**
         * Each field stays null until its getter first runs; after that the loaded face is kept.
         */
        private Typeface museo100, museo300, museo300Italic, museo500, museo700;

        private static Typeface load(String name) {
            // Every face is read from the fonts folder in assets; a missing file makes
            // createFromAsset throw a RuntimeException.
            return Typeface.createFromAsset(ScanBizCardApplication.getInstance().getAssets(), "fonts/" + name);
        }

        /**
         * synchronized on the holder, so two threads asking at once load the file only once and
         * both get the same instance.
         */
        public synchronized Typeface museoSans100() {
            if (museo100 == null) museo100 = load("MuseoSans-100.otf");
            return museo100;
        }

        public synchronized Typeface museoSans300() {
            if (museo300 == null) museo300 = load("MuseoSans-300.otf");
            return museo300;
        }

        public synchronized Typeface museoSans300Italic() {
            if (museo300Italic == null) museo300Italic = load("MuseoSans-300Italic.otf");
            return museo300Italic;
        }

        public synchronized Typeface museoSans500() {
            if (museo500 == null) museo500 = load("MuseoSans-500.otf");
            return museo500;
        }

        public synchronized Typeface museoSans700() {
            if (museo700 == null) museo700 = load("MuseoSans-700.otf");
            return museo700;
        }
    }
}
