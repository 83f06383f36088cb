package com.zalraria.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 电子签名画板：记录绘制点数和笔画数，笔迹画在缓存位图上
 */
public class PaintView extends View {

	public interface PaintEvent {
		void paintStart();

		void paintClear();
	}

	private PaintEvent paintEvent;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private Bitmap cacheBitmap;
	private Canvas cacheCanvas;
	private float lastX, lastY;
	private int paintCount = 0;
	private int strokeCount = 0;

	public PaintView(Context context) {
		this(context, null);
	}

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setPaintEvent(PaintEvent paintEvent) {
		this.paintEvent = paintEvent;
	}

	public int getPaintCount() {
		return paintCount;
	}

	public int getStrokeCount() {
		return strokeCount;
	}

	public Bitmap getCachebBitmap() {
		if (cacheBitmap == null)
			createCache(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
		return cacheBitmap;
	}

	public void clear() {
		path.reset();
		paintCount = 0;
		strokeCount = 0;
		if (cacheCanvas != null)
			cacheCanvas.drawColor(Color.WHITE);
		invalidate();
		if (paintEvent != null)
			paintEvent.paintClear();
	}

	private void createCache(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		if (cacheBitmap != null)
			canvas.drawBitmap(cacheBitmap, 0, 0, null);
		cacheBitmap = bitmap;
		cacheCanvas = canvas;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0)
			createCache(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (strokeCount == 0 && paintEvent != null)
				paintEvent.paintStart();
			strokeCount++;
			paintCount++;
			path.reset();
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			paintCount++;
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			getCachebBitmap();
			cacheCanvas.drawPath(path, paint);
			path.reset();
			break;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (cacheBitmap != null)
			canvas.drawBitmap(cacheBitmap, 0, 0, null);
		canvas.drawPath(path, paint);
	}
}
