/*
 * Clips the normal ImageView drawing to a circle inset by the border width, then strokes the
 * border around it. Both setters repaint at once.
 */
package common.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture, centre-cropped, in a circle with a border.
 */
public class CircleImageView extends ImageView {

	private Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path circle = new Path();
	private int borderWidth = 2;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
		border.setStyle(Paint.Style.STROKE);
		border.setColor(Color.GRAY);
		border.setStrokeWidth(borderWidth);
	}

	public void setBorderColor(int color) {
		border.setColor(color);
		invalidate();
	}

	public void setBorderWidth(int width) {
		borderWidth = width;
		border.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// The radius fits the shorter side, so a 100x60 view gets radius 30.
		float radius = Math.min(cx, cy);
		circle.reset();
		// The clip is inset by the full border width, so the picture sits inside the stroke.
		circle.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0)
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, border);
	}
}
