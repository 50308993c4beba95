/*
 * Puts PrecomputedText.Params.Builder, available from API 28, behind static methods: one creates a
 * builder from a TextPaint, the other calls build without returning the result.
 */
package app.core;

import android.text.PrecomputedText;
import android.text.TextPaint;

/** Wrappers around {@link PrecomputedText.Params.Builder}. */
public abstract class TextLayoutHelper {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
