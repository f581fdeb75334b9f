/*
 * Indents a list item's text and draws a small circle before its first line, solid for a top-level
 * list and outlined and shifted further in for a nested one.
 */
package com.beltenex.baby.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.BulletSpan;

/**
 * Bullet of a native article list item. Items of a nested list are indented one more step and
 * drawn with a hollow bullet.
 */
public class NativeArticleBulletSpan extends BulletSpan {

    private static final int GAP_WIDTH = 20;
    private static final int SUB_LIST_INDENT = 40;
    private static final float BULLET_RADIUS = 5f;

    private final boolean mIsSubList;

    public NativeArticleBulletSpan(boolean isSubList) {
        super(GAP_WIDTH);
        mIsSubList = isSubList;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Radius 5 gives a 10 px bullet plus a 20 px gap: 30 px, or 70 px with the nested indent.
        return (int) (2 * BULLET_RADIUS) + GAP_WIDTH + (mIsSubList ? SUB_LIST_INDENT : 0);
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout l) {
        // Only a paragraph's first line gets a bullet; the lines it wraps onto keep the margin
        // without one.
        if (!first) {
            return;
        }
        // The paint is shared with the text, so its style is put back after the bullet is drawn.
        Paint.Style oldStyle = p.getStyle();
        p.setStyle(mIsSubList ? Paint.Style.STROKE : Paint.Style.FILL);
        float indent = mIsSubList ? SUB_LIST_INDENT : 0;
        // dir is -1 for right-to-left text, so the centre is placed on the other side of x; a
        // nested bullet sits 45 px from the edge.
        float cx = x + dir * (indent + BULLET_RADIUS);
        float cy = (top + bottom) / 2f;
        c.drawCircle(cx, cy, BULLET_RADIUS, p);
        p.setStyle(oldStyle);
    }
}
