package com.smart.mobile.lin.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.smart.mobile.lin.util.SettingsUtil;

import java.util.ArrayList;

/**
 * Draws a background and children. While pressed, it renders them into a cached bitmap and redraws
 * that bitmap as horizontal strips, each tilted in 3D according to its distance from the touch.
 */
public class BagroudView extends FrameLayout {
	/** Canvas, which draws all cells. Also prevent double retouching of bitmap. */
	private Canvas cacheCanvas;

	/** Bitmap, which draws all cells. Also prevent double retouching of bitmap. */
	private Bitmap cache;

	private static float strokeWidth;
	private Paint fillPaint;
	private Paint strokePaint;
	private final Camera camera = new Camera();
	/**
	 * Does this view activates tilt animation on touch?.
	 * */
	private boolean touchEnabled = true;

	/**
	 * Radius of shading area around touched row in pixels.
	 */
	private static float radius;

	/**
	 * Drawable, which is the background of this view.
	 */
	private BitmapDrawable background;

	/**
	 * Horizontal cells the view is split into.
	 */
	private ArrayList<TiltCell> cells = null;
	/**
	 * Indicates that any object had been pressed and we are ready to handle
	 * drawing
	 */
	private boolean pressed = false;
	/**
	 * Swipe gesture event handler.
	 */
	private OnSwipeListener listener;
	/**
	 * X coordinate when touch down
	 */
	private float touchDownX;
	/**
	 * Y coordinate when touch down
	 */
	private float touchDownY;
	/**
	 * X coordinate when touch up
	 */
	private float touchUpX;
	/**
	 * Y coordinate when touch up
	 */
	private float touchUpY;

	public BagroudView(Context context) {
		super(context);
		initPaints();
	}

	public BagroudView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initPaints();
	}

	public final void setSwipeListener(OnSwipeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		boolean broken = false;

		// A missing or recycled cache while pressed is rebuilt at the current view size.
		if (pressed && (cache == null || cache.isRecycled()))
			broken = true;

		if (!pressed || (pressed && broken)) {
			if (pressed && broken) {
				cache = Bitmap.createBitmap(getWidth(), getHeight(),
						Bitmap.Config.ARGB_8888);
				cacheCanvas = new Canvas(cache);
			}

			this.drawBackground(pressed ? cacheCanvas : canvas);
		}

		// While pressed, the cache is refreshed each frame, then drawn strip by strip.
		if (pressed) {
			if (cacheCanvas != null)
				this.drawBackground(cacheCanvas);
			this.drawCells(canvas);
		}

	}

	@Override
	protected void onSizeChanged(int width, int height,
			int previousWidth, int previousHeight) {
		super.onSizeChanged(width, height, previousWidth,
				previousHeight);

		// Strip height comes from a dimension. A zero height would keep lastBottom at 0 and make
		// the loop below endless.
		int baseHeight = (int) getResources().getDimension(
				com.smart.mobile.lin.blinds.keypad.locker.R.dimen.height);
		if (baseHeight == 0) {
			throw new IllegalArgumentException(
					"baseHeight must be >0");
		}
		ArrayList<TiltCell> newCells = new ArrayList<TiltCell>();
		int lastBottom = 0;
		// Always creates at least one strip. The last strip may run past the bottom: height 50 in
		// a 120 px view gives tops 0, 50 and 100, with the last bottom at 150.
		do {
			TiltCell tCell = new TiltCell(0, lastBottom,
					this.getWidth(), lastBottom + baseHeight);
			newCells.add(tCell);

			lastBottom += baseHeight;

		} while (lastBottom < this.getHeight());
		cells = newCells;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;

		if (!this.touchEnabled) {
			result = super.onTouchEvent(event);
		} else {
			switch (event.getAction()) {
			// Falls through into ACTION_MOVE. The down point is kept only from the first press.
			case MotionEvent.ACTION_DOWN:
				if (!pressed) {
					touchDownX = event.getX();
					touchDownY = event.getY();
				}
			case MotionEvent.ACTION_MOVE:
				pressed = true;
				this.applyTouchEffect(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				touchUpX = event.getX();
				touchUpY = event.getY();
				// A release counts as a swipe when it moved more than 30 px on either axis from
				// the down point. CANCEL is treated the same way.
				if ((Math.abs(touchUpX - touchDownX) > 30)
						|| (Math.abs(touchUpY - touchDownY) > 30)) {
					if (listener != null) {
						listener.onSwipe();
					}
				}
				break;
			default:
				break;
			}
			invalidate();

		}

		return result;
	}

	/**
	 * Apply touch effect to each cell.
	 * 
	 * @param touchX
	 *            - x coordinate of the touch
	 * @param touchY
	 *            - y coordinate of the touch
	 */
	private synchronized void applyTouchEffect(float touchX, float touchY) {

		float maxAngle, angleX;
		maxAngle = 45.0f;

		angleX = 0;
		for (TiltCell item : cells) {
			float centerY = item.getTop() + (float) (item.getHeight()) / 2;
			// d is the distance from the touch to the strip centre in radii. Only strips with d up
			// to 1 are tilted.
			float d = Math.abs((touchY - centerY) / radius);
			boolean hasLine = false;
			float angleZ = 0;
			float scale = 1f;
			float translateY = 0;
			float angleY;

			if (d <= 1.0f) {
				// parabola peaking at 0.55 of the radius
				double y = -Math.pow((d - 0.55f) * 2.0f, 2) + 1.0;
				y = Math.max(0.0, y);

				// Strips whose centre is above the touch tilt with a negative angle, those below
				// with a positive one.
				if (centerY < touchY)
					angleX = (float) (-y * maxAngle);
				else
					angleX = (float) (y * maxAngle);

				// The Y rotation runs from -15 at the left edge to +15 at the right, fading to 0
				// at d = 1.
				angleY = ((touchX / this.getWidth() - 0.5f) / 0.5f) * 15
						* (1.0f - d);
				// The scale drops to about 0.97 and the shift reaches 16 px at d = 0. Both return
				// to 1 and 0 at d = 1.
				scale = 1.0f - (1.0f - d * d) * 0.029999971f;
				translateY = 16.0f * (1.0f - d * d);

				hasLine = true;
			} else {
				angleX = angleZ = 0;
				angleY = 0;
			}
			item.setAngles(angleX, angleY, angleZ);
			item.setScale(scale);
			item.setTranslateY(translateY);
			item.setHasLine(hasLine);
		}
	}

	private void initPaints()
	{
		this.getClass().getSimpleName();
		
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		
		/** Simple anti-aliasing algorithm. Just in case */
		fillPaint.setAntiAlias(true);
		fillPaint.setFilterBitmap(true);
		
		Resources resources = this.getResources();
		// strokeWidth and radius are static, so every instance shares the values read by the most
		// recent one.
		strokeWidth = resources.getDimension(com.smart.mobile.lin.blinds.keypad.locker.R.dimen.strokeWidth);
		
		strokePaint = new Paint();
		strokePaint.setColor(Color.DKGRAY);
		strokePaint.setAlpha(175);
		strokePaint.setStrokeWidth(strokeWidth);
		
		/** Simple anti-aliasing algorithm. Just in case */
		strokePaint.setAntiAlias(true);
		strokePaint.setFilterBitmap(true);
		
		radius = resources.getDimension(com.smart.mobile.lin.blinds.keypad.locker.R.dimen.radius);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The canvas is repointed before the cache is recycled, so it never holds a recycled
		// bitmap.
		if (cacheCanvas != null)
			cacheCanvas.setBitmap(SettingsUtil.DEFAULT_BITMAP);
		if (cache != null) {
			if (!cache.isRecycled()) {
				cache.recycle();
				cache = null;
			}
		}
		this.background = null;

		super.onDetachedFromWindow();
	}

	public interface OnSwipeListener {
		void onSwipe();
	}

	private void drawBackground(Canvas canvas) {
		if (background != null) {
			background.draw(canvas);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Draws every cell from the cached bitmap with its tilt applied.
	 * 
	 * @param canvas
	 */
	private void drawCells(Canvas canvas) {
		for (TiltCell item : cells) {

			int width = item.getWidth();
			int height = item.getHeight();
			int left = item.getLeft();
			int top = item.getTop();

			float angleX = item.getAngleX();
			float angleY = item.getAngleY();
			item.getAngleZ();

			float scale = item.getScale();
			float translateY = item.getTranslateY();

			boolean hasLine = item.hasLine();

			canvas.save();

			this.camera.save();

			// The camera is moved only from API 12 on; below that it keeps its default location.
			if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 12)
				this.camera.setLocation(0, 0, -35);

			// pivot at the centre of the cell
			canvas.translate(left + (float) width / 2, top + (float) height / 2);
			this.camera.rotateY(angleY);
			this.camera.rotateX(angleX);
			canvas.scale(scale, scale, 0, 0);
			canvas.translate(0, translateY);
			Matrix matrix = new Matrix();
			this.camera.getMatrix(matrix);

			canvas.concat(matrix);

			fillPaint.setColorFilter(createColorFilter(angleX));
			Rect sourceRect = new Rect(left, top, left + width, top
					+ height);
			RectF fRect = new RectF(
					-(float) width / 2,
					-(float) height / 2,
					(float) width / 2,
					(float) height / 2);

			// The source rect is the strip's own area of the cache, so each strip shows its slice
			// of the full image.
			canvas.drawBitmap(this.cache, sourceRect, fRect, fillPaint);
			if (hasLine) {
				/**
				 * If this row has touch event, we will draw line at
				 * its bottom
				 */
				this.strokePaint.setColorFilter(createColorFilter(
						angleX + 45.0f));
				// Inset by half the stroke width so the line stays inside the strip.
				canvas.drawLine(fRect.left, fRect.bottom - strokeWidth
						/ 2, fRect.right, fRect.bottom - strokeWidth / 2,
						this.strokePaint);
			}

			this.camera.restore();

			canvas.restore();
		}
	}

	/**
	 * Creates color filter which shades a cell by its tilt angle.
	 * 
	 * @param angle
	 *            - tilt angle of the cell in degrees
	 * @return color filter
	 */
	private static LightingColorFilter createColorFilter(float angle) {
		int saturation = 255;
		// Brightness peaks at 38 degrees. At 38 the value is 255 + 55, clamped to 255, with
		// highlight 70. At 0, cos is about 0.79, giving value 255 and highlight near 0. At -45,
		// cos is about 0.12, giving value 86.
		double scale = Math.cos(Math.PI * (angle - 38.0f) / 180.0);
		int value = (int) (scale * 255.0) + 55;
		int highlight = (int) (Math.pow(scale, 255.0) * 70.0);

		if (value > 255)
			value = 255;
		if (highlight <= 255)
			saturation = highlight;

		int nColor = Color.rgb(value, value, value);
		int nAdd = Color.rgb(saturation, saturation, saturation);
		return new LightingColorFilter(nColor, nAdd);
	}

	@Override
	public void setBackground(Drawable d) {
		// Any drawable that is not a BitmapDrawable throws ClassCastException here.
		this.background = (BitmapDrawable)d;
		updateBackgroundBounds();
	}

	public final void setBackgroundImage(Drawable bkg) {
		this.background = (BitmapDrawable)bkg;
		updateBackgroundBounds();
	}

	/**
	 * Fits the background to the display size.
	 */
	private void updateBackgroundBounds() {
		if (background != null) {
			DisplayMetrics dMetrics = this.getResources()
					.getDisplayMetrics();
			this.background.setTargetDensity(dMetrics);
			this.background.setGravity(Gravity.CENTER);
			this.background.setBounds(0, 0, dMetrics.widthPixels,
					dMetrics.heightPixels);
		}
		postInvalidate();
	}
}
