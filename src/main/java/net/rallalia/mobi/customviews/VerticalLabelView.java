/*
 * Draws one line of text turned a quarter turn counter-clockwise. onMeasure swaps the text's
 * dimensions: the font height plus padding becomes the width, and the text advance plus padding
 * becomes the height. onDraw rotates the canvas so the text lands centred in that space. Setters
 * that change the text's size call requestLayout as well as invalidate, while the colour setter
 * only redraws.
 */
package net.rallalia.mobi.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A label whose text reads from bottom to top, centred in the view.
 */
public class VerticalLabelView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public VerticalLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        this.text = text;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * The size is in pixels.
     */
    public void setTextSize(int size) {
        paint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Line height from the negative ascent down to the descent, rounded up.
        int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        int textWidth = (int) Math.ceil(paint.measureText(text));
        int width = textHeight + getPaddingLeft() + getPaddingRight();
        int height = textWidth + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps to EXACTLY and AT_MOST limits, so the parent may give less room than
        // the text needs.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textWidth = paint.measureText(text);
        float textHeight = metrics.descent - metrics.ascent;
        canvas.save();
        // After moving to the bottom-left corner and rotating by -90 degrees, x runs up the view's
        // height and y runs across its width.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        // Centres the text along the height; for example, height 200 and a text 120 wide give x =
        // 40 from the bottom.
        float x = (getHeight() - textWidth) / 2f;
        // Subtracting the negative ascent lowers the baseline, so the whole glyph box is centred
        // across the width rather than the baseline.
        float y = (getWidth() - textHeight) / 2f - metrics.ascent;
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }
}
