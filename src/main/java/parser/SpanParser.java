package parser;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import paging.PageLayout;

import text.BackgroundColorSpan;
import text.ForegroundColorSpan;
import text.HalfLineHeightSpan;
import text.ScaleLineHeightSpan;
import text.ScaleXSpan;
import text.TypefaceSpan;

/**
 * Turns a chapter's text and its .spans entry into styled text. Each line of the entry is
 * "start end kind [value]": kind bold, italic or bolditalic (the layout's typeface in that style),
 * color with a #RRGGBB value, highlight, scalex and line with a scale, and half (a half-height
 * line). Lines that don't parse are skipped.
 */
public final class SpanParser {
    private SpanParser() {
    }

    public static SpannableStringBuilder parse(String text, String spanData, PageLayout layout) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (String line : spanData.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 3) {
                continue;
            }
            try {
                int start = Math.max(0, Integer.parseInt(parts[0]));
                int end = Math.min(builder.length(), Integer.parseInt(parts[1]));
                Object span = makeSpan(parts[2], parts.length > 3 ? parts[3] : null, layout);
                if (span != null && start < end) {
                    builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (RuntimeException e) {
                // a malformed line is skipped
            }
        }
        return builder;
    }

    private static Object makeSpan(String kind, String value, PageLayout layout) {
        switch (kind) {
            case "bold":
                return new TypefaceSpan(Typeface.create(layout.typeface, Typeface.BOLD));
            case "italic":
                return new TypefaceSpan(Typeface.create(layout.typeface, Typeface.ITALIC));
            case "bolditalic":
                return new TypefaceSpan(Typeface.create(layout.typeface, Typeface.BOLD_ITALIC));
            case "color":
                return new ForegroundColorSpan(Color.parseColor(value));
            case "highlight":
                return new BackgroundColorSpan();
            case "scalex":
                return new ScaleXSpan(Float.parseFloat(value));
            case "line":
                return new ScaleLineHeightSpan(Float.parseFloat(value));
            case "half":
                return new HalfLineHeightSpan();
            default:
                return null;
        }
    }
}
