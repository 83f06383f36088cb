/*
 * Draws a ripple of white circles centred in the view that grow and fade while started. Each
 * onDraw advances the four Circle records and calls invalidate, so drawing repeats frame after
 * frame. stop clears isStarting, and the next onDraw then returns early without asking for another
 * frame.
 */
package com.zalraria.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 涟漪效果控件
 */

public class SeismicWaveView extends View {

	// 记录当个圆圈参数的类
	static public class Circle {
		int width;  //半径
		float alpha;//透明度

		public Circle() {
			width = 0;
			alpha = 255;
		}

		public int getWidth() {
			return width;
		}

		public float getAlpha() {
			return alpha;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public void setAlpha(float alpha) {
			this.alpha = alpha;
		}
	}

	// 是否开始，开始时绘制圆圈，停止后不再绘制
	private boolean isStarting = false;
	private Paint paint;
	//智能波列表，保存每个圆圈状态
	private List<Circle> circleList = new ArrayList<>();
	//智能波个数
	private int circleNumber = 4;
	//智能波最大半径
	private int maxWidth = 500;
	//智能波增长率
	private int step = 3;

	public SeismicWaveView(Context context) {
		super(context);
		init();
	}

	public SeismicWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SeismicWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 *  自定义控件初始化，初始化画笔样式，创建我们的智能波
	 */
	private void init() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		for (int i = 0; i < circleNumber; i++) {
			circleList.add(new Circle());
		}

	}

	public boolean isStarting() {
		return this.isStarting;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//默认背景透明
		setBackgroundColor(Color.TRANSPARENT);
		if(!isStarting)
			return;
		Circle circle;
		for (int i = 0; i < circleList.size(); i++) {
			circle = circleList.get(i);
			// Circles after the first wait at width 0 until the one before passes maxWidth /
			// circleNumber, 125: circle 0 grows 3 per frame from 0, so circle 1 starts after 42
			// frames, when circle 0 reaches 126.
			if (i != 0 && circle.getWidth() == 0 &&
					circleList.get(i - 1).getWidth() > this.maxWidth / this.circleNumber)
				circle.setWidth(1);
			paint.setAlpha((int) circle.getAlpha());
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, circle.getWidth(), paint);
			//如果小圆圈的半径大于最大外圆圈的半径，则将其状态重置，而作为一个新的圆圈重新开始
			if(circle.getWidth() > this.maxWidth){
				circle.setWidth(1);
				circle.setAlpha(255);
			}else if (circle.getWidth() == 0 && i != 0){

			}else {
				circle.setWidth(circle.getWidth() + step);
				// Alpha falls by 255 / 166.0, about 1.54 per frame, because maxWidth / step is
				// integer division; the clamp below keeps it from going negative.
				circle.setAlpha(circle.getAlpha() - 255 / (maxWidth / step * 1.0f));
				if (circle.getAlpha() < 0) {
					circle.setAlpha(0);
				}
			}
		}

		// Requests the next frame; because stop only clears the flag, the animation ends at the
		// following onDraw.
		invalidate();
	}

	/**
	 * 启动动画
	 */
	public void start() {
		isStarting = true;
		// onDraw stops asking for redraws while stopped, so the first one is asked for here.
		invalidate();
	}

	/**
	 * 停止动画
	 */
	public void stop() {
		isStarting = false;
	}

}
