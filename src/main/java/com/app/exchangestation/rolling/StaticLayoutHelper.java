/*
 * Builds a StaticLayout with the same wrapping, spacing, ellipsizing and line limit across Android
 * versions. On API 23 and up it uses StaticLayout.Builder. On API 18 to 22 it tries a constructor
 * found by reflection that also takes text direction and maxLines. Below 18, or when that lookup
 * or call throws, it falls back to the plain constructor, which takes neither.
 */
package com.app.exchangestation.rolling;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

public class StaticLayoutHelper {

    public static StaticLayout createStaticLayout(CharSequence text, TextPaint paint, int width, Layout.Alignment alignment, float spacingMult, float spacingAdd, boolean includePad,
                                                  TextUtils.TruncateAt ellipsizeType, int ellipsizedWidth, int maxLines) {
        if (Build.VERSION.SDK_INT >= 23) {
            // The builder's setLineSpacing takes the added spacing before the multiplier, the
            // reverse of this method's parameter order, hence spacingAdd then spacingMult.
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(alignment)
                    .setLineSpacing(spacingAdd, spacingMult)
                    .setIncludePad(includePad)
                    .setMaxLines(maxLines)
                    .setEllipsize(ellipsizeType)
                    .setEllipsizedWidth(ellipsizedWidth)
                    .setTextDirection(android.text.TextDirectionHeuristics.FIRSTSTRONG_LTR);
            return builder.build();
        } else {
            try {
                if (Build.VERSION.SDK_INT >= 18) {
                    // the hidden constructor with text direction and max lines is only reachable by reflection
                    Constructor constructor = StaticLayout.class.getConstructor(
                            CharSequence.class, int.class, int.class, TextPaint.class, int.class, Layout.Alignment.class, TextDirectionHeuristic.class,
                            float.class, float.class, boolean.class, TextUtils.TruncateAt.class, int.class, int.class
                    );
                    return (StaticLayout) constructor.newInstance(
                            text, 0, text.length(), paint, width, alignment, android.text.TextDirectionHeuristics.FIRSTSTRONG_LTR,
                            spacingMult, spacingAdd, includePad, ellipsizeType, ellipsizedWidth, maxLines
                    );
                }
            } catch (Exception e) {
                // Any reflection failure is only logged, and control then drops to the plain
                // constructor below.
                e.printStackTrace();
            }
            // Reached below API 18 or after a failure above. For example, on API 21 with a failed
            // lookup, maxLines is ignored and the text may take more lines than asked.
            return new StaticLayout(text, 0, text.length(), paint, width, alignment, spacingMult,
                    spacingAdd, includePad, ellipsizeType, ellipsizedWidth);
        }
    }

}
