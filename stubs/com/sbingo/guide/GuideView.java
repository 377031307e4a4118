/*
 * Stand-in for the sbingo guide library (com.sbingo.guide), not served by any registry; written from
 * the app's calls (activity/MainActivity: Builder, setTextSize, addHintView, show, showNext).
 *
 * A GuideView is a full-screen, semi-transparent dark overlay laid over the activity's decor view.
 * It shows one hint view at a time next to its target view (TOP: above it, BOTTOM: below it,
 * LEFT: to its left, RIGHT: to its right, moved by the offsets) and leaves the target visible
 * through a rectangular or circular cut-out. Builder.show() shows the first hint; showNext() moves
 * to the next one and removes the overlay after the last. The overlay takes all touches; with
 * touchOutsideToNext a tap on it outside the hint does what showNext() does.
 */
package com.sbingo.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GuideView extends FrameLayout {

    /** Where the hint is placed relative to its target. */
    public enum Direction {
        TOP, BOTTOM, LEFT, RIGHT
    }

    /** The shape of the cut-out that leaves the target visible. */
    public enum MyShape {
        RECTANGULAR, CIRCULAR
    }

    private static class Hint {
        final View target;
        final View hint;
        final Direction direction;
        final MyShape shape;
        final int offsetX;
        final int offsetY;

        Hint(View target, View hint, Direction direction, MyShape shape, int offsetX, int offsetY) {
            this.target = target;
            this.hint = hint;
            this.direction = direction;
            this.shape = shape;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shade = new Path();
    private Hint current;

    GuideView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        shadePaint.setColor(Color.argb(0xB0, 0, 0, 0));
    }

    void setHint(Hint hint) {
        if (current != null) {
            removeView(current.hint);
        }
        current = hint;
        addView(hint.hint, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        requestLayout();
        invalidate();
    }

    /** Left/top of the target in this view's coordinates. */
    private int[] targetPosition() {
        int[] target = new int[2];
        int[] self = new int[2];
        current.target.getLocationInWindow(target);
        getLocationInWindow(self);
        return new int[]{target[0] - self[0], target[1] - self[1]};
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (current == null) {
            return;
        }
        int[] position = targetPosition();
        View hint = current.hint;
        int hintWidth = hint.getMeasuredWidth();
        int hintHeight = hint.getMeasuredHeight();
        int x;
        int y;
        switch (current.direction) {
            case TOP:
                x = position[0];
                y = position[1] - hintHeight;
                break;
            case BOTTOM:
                x = position[0];
                y = position[1] + current.target.getHeight();
                break;
            case LEFT:
                x = position[0] - hintWidth;
                y = position[1];
                break;
            default:
                x = position[0] + current.target.getWidth();
                y = position[1];
                break;
        }
        x += current.offsetX;
        y += current.offsetY;
        hint.layout(x, y, x + hintWidth, y + hintHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        shade.reset();
        if (current != null) {
            int[] position = targetPosition();
            float width = current.target.getWidth();
            float height = current.target.getHeight();
            if (current.shape == MyShape.CIRCULAR) {
                shade.addCircle(position[0] + width / 2, position[1] + height / 2,
                        Math.max(width, height) / 2, Path.Direction.CW);
            } else {
                shade.addRect(position[0], position[1], position[0] + width, position[1] + height, Path.Direction.CW);
            }
        }
        // Everything outside the cut-out is shaded.
        shade.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(shade, shadePaint);
    }

    public static class Builder {
        private final Context context;
        private final String version;
        private final boolean touchOutsideToNext;
        private final List<Hint> hints = new ArrayList<>();
        private int textSize;
        private GuideView guideView;
        private int index;

        /**
         * @param version            the guide's version, kept as the overlay's tag
         * @param touchOutsideToNext whether a tap on the overlay outside the hint moves on
         */
        public Builder(Context context, String version, boolean touchOutsideToNext) {
            this.context = context;
            this.version = version;
            this.touchOutsideToNext = touchOutsideToNext;
        }

        /** Text size, in sp, given to the texts of the hint views when shown (0: their own). */
        public Builder setTextSize(int size) {
            this.textSize = size;
            return this;
        }

        public Builder addHintView(View target, View hint, Direction direction, MyShape shape, int offsetX, int offsetY) {
            hints.add(new Hint(target, hint, direction, shape, offsetX, offsetY));
            return this;
        }

        /** Lays the overlay over the activity with the first hint. */
        public Builder show() {
            if (guideView != null || hints.isEmpty()) {
                return this;
            }
            guideView = new GuideView(context);
            guideView.setTag(version);
            if (touchOutsideToNext) {
                guideView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNext();
                    }
                });
            }
            index = 0;
            showHint();
            ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            decor.addView(guideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return this;
        }

        /** Moves to the next hint; after the last one the overlay is removed. */
        public Builder showNext() {
            if (guideView == null) {
                return this;
            }
            index++;
            if (index < hints.size()) {
                showHint();
            } else {
                ViewGroup parent = (ViewGroup) guideView.getParent();
                if (parent != null) {
                    parent.removeView(guideView);
                }
                guideView = null;
            }
            return this;
        }

        private void showHint() {
            Hint hint = hints.get(index);
            if (textSize > 0) {
                applyTextSize(hint.hint);
            }
            guideView.setHint(hint);
        }

        private void applyTextSize(View view) {
            if (view instanceof TextView) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    applyTextSize(group.getChildAt(i));
                }
            }
        }
    }
}
