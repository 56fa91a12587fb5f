/*
 * Records touch events into one Path and draws it in black on a white background. Each press
 * starts a new stroke in the same path, so strokes build up until resetView empties the path. The
 * gesture flag records whether the finger moved at all, and saveImage paints the same drawing into
 * a bitmap.
 */
package net.rallalia.mobi.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A white pad on which the finger draws a signature in black.
 */
public class SignatureView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set only on ACTION_MOVE, so a tap without movement does not count as a stroke.
     */
    private boolean gesture;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any other action, including cancel and actions from extra fingers, goes to default and
        // is ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched since the last event are added first, so fast strokes keep their
                // curve instead of becoming long straight segments.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(event.getX(), event.getY());
                gesture = true;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                break;
            default:
                return false;
        }
        invalidate();
        // Returning true for ACTION_DOWN is what makes the following MOVE and UP events reach this
        // view.
        return true;
    }

    public void resetView() {
        path.reset();
        gesture = false;
        invalidate();
    }

    /**
     * True once a stroke has been drawn since the view was created or last reset.
     */
    public boolean isGesture() {
        return gesture;
    }

    /**
     * The signature as drawn, black on white, at the size of the view.
     */
    public Bitmap saveImage() {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Calling onDraw directly paints white and then the path, without the view's background.
        onDraw(new Canvas(bitmap));
        return bitmap;
    }
}
