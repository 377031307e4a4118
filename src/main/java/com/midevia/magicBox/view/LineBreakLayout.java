/*
 * Lays out child views left to right, wrapping to a new row when the next child would pass the
 * right padding. onMeasure and onLayout walk the children in the same order, skip GONE ones and
 * apply the same break rule, so the rows placed in onLayout match the rows measured. onMeasure
 * reports the widest row and the sum of the row heights. setLables builds one TextView per string
 * from a layout resource.
 */
package com.midevia.magicBox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midevia.magicBox.R;

import java.util.List;

/**
 * Shows labels one after another in rows; a label that does not fit in the rest of a row starts
 * the next row.
 */
public class LineBreakLayout extends ViewGroup {

    /** Gap between labels in a row and between rows, in px. */
    private final int horizontalSpace;
    private final int verticalSpace;

    public LineBreakLayout(Context context) {
        this(context, null);
    }

    public LineBreakLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineBreakLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        // Gaps are 8 dp and 6 dp in pixels; at density 2.0 they are 16 and 12 px.
        horizontalSpace = Math.round(8 * density);
        verticalSpace = Math.round(6 * density);
    }

    /**
     * Adds one label per entry; with add false the labels shown so far are removed first.
     */
    public void setLables(List<String> lables, boolean add, Context context) {
        // With add true, the new labels follow the ones already shown.
        if (!add) {
            removeAllViews();
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String lable : lables) {
            // Passing this as parent lets the layout file's width and height apply, and false
            // leaves attaching to addView.
            TextView textView = (TextView) inflater.inflate(R.layout.view_line_break_label, this, false);
            textView.setText(lable);
            addView(textView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit nothing wraps and all labels form one row.
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // lineWidth > 0 keeps a label wider than the row on a row of its own rather than
            // leaving an empty row; with maxLineWidth 300, gap 16, a row at 200 and a child of 90,
            // 306 > 300 wraps.
            if (lineWidth > 0 && lineWidth + horizontalSpace + childWidth > maxLineWidth) {
                usedWidth = Math.max(usedWidth, lineWidth);
                totalHeight += lineHeight + verticalSpace;
                lineWidth = childWidth;
                lineHeight = childHeight;
            } else {
                lineWidth += (lineWidth > 0 ? horizontalSpace : 0) + childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }
        // The last row is never closed inside the loop, so it is added here; with no visible
        // children the size is just the padding.
        usedWidth = Math.max(usedWidth, lineWidth);
        totalHeight += lineHeight;
        setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Coordinates are relative to this view, so the limit is the view's width minus right
        // padding.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // x already includes a trailing gap, so this matches the onMeasure test whenever the
            // laid-out width equals the width limit used there.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                // The next row starts below the tallest child of the row just finished.
                y += lineHeight + verticalSpace;
                lineHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + horizontalSpace;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }
}
