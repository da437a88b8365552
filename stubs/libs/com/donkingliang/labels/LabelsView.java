// Stand-in for the LabelsView library (com.donkingliang.labels), written for this project from its callers.
package com.donkingliang.labels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Text labels laid out left to right, wrapping into new rows. Tapping a label selects or
 * unselects it; several can be selected. Selected labels are drawn filled with white text.
 */
public class LabelsView extends ViewGroup {

    /** Gives the text shown for one label. */
    public interface LabelTextProvider<T> {
        CharSequence getLabelText(TextView label, int position, T data);
    }

    private static final int ACCENT = Color.rgb(0xFF, 0x8A, 0x00);
    private static final int TEXT_COLOR = Color.rgb(0x66, 0x66, 0x66);
    private static final int BORDER_COLOR = Color.rgb(0xDD, 0xDD, 0xDD);

    private final List<Object> datas = new ArrayList<>();
    /** Selected positions, in the order they were selected. */
    private final List<Integer> selects = new ArrayList<>();

    private final int spacing;

    public LabelsView(Context context) {
        this(context, null);
    }

    public LabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Custom XML attributes are ignored in this stub: the real LabelsView reads settings from
        // them, such as label text colour and size, background, margins, select type and maximum
        // selections. Here the spacing is a fixed 10dp and the colours are fixed.
        spacing = dp(10);
    }

    /** Replaces the labels with one per item; the selection is cleared. */
    public <T> void setLabels(List<T> labels, LabelTextProvider<T> provider) {
        removeAllViews();
        datas.clear();
        selects.clear();
        if (labels == null) {
            return;
        }
        for (int i = 0; i < labels.size(); i++) {
            T data = labels.get(i);
            final TextView label = new TextView(getContext());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(14), dp(6), dp(14), dp(6));
            label.setSingleLine(false);
            CharSequence text = provider != null ? provider.getLabelText(label, i, data) : String.valueOf(data);
            label.setText(text);
            final int position = i;
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(position);
                }
            });
            datas.add(data);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            paint(label, false);
        }
    }

    /** The data of the selected labels, in the order they were selected. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getSelectLabelDatas() {
        List<T> list = new ArrayList<>();
        for (Integer position : selects) {
            list.add((T) datas.get(position));
        }
        return list;
    }

    /** Selects exactly the labels at these positions (others are unselected; bad positions skipped). */
    public void setSelects(List<Integer> positions) {
        selects.clear();
        if (positions != null) {
            for (Integer position : positions) {
                if (position != null && position >= 0 && position < datas.size() && !selects.contains(position)) {
                    selects.add(position);
                }
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            paint((TextView) getChildAt(i), selects.contains(i));
        }
    }

    private void toggle(int position) {
        Integer boxed = position;
        if (selects.contains(boxed)) {
            selects.remove(boxed);
        } else {
            selects.add(boxed);
        }
        paint((TextView) getChildAt(position), selects.contains(boxed));
    }

    private void paint(TextView label, boolean selected) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(16));
        if (selected) {
            shape.setColor(ACCENT);
            shape.setStroke(dp(1), ACCENT);
            label.setTextColor(Color.WHITE);
        } else {
            shape.setColor(Color.WHITE);
            shape.setStroke(dp(1), BORDER_COLOR);
            label.setTextColor(TEXT_COLOR);
        }
        label.setBackground(shape);
        label.setSelected(selected);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();

        int childWidthSpec = maxLineWidth == Integer.MAX_VALUE
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, maxLineWidth), MeasureSpec.AT_MOST);
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        boolean firstLine = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (lineWidth > 0 && lineWidth + spacing + w > maxLineWidth) {
                totalHeight += lineHeight + (firstLine ? 0 : spacing);
                firstLine = false;
                usedWidth = Math.max(usedWidth, lineWidth);
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? spacing : 0) + w;
            lineHeight = Math.max(lineHeight, h);
        }
        if (lineWidth > 0) {
            totalHeight += lineHeight + (firstLine ? 0 : spacing);
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
