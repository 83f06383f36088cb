package com.zalraria.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滑动开关：点击切换并回调 onCheckChanged；setChecked 不回调
 */
public class SlipButton extends View implements View.OnClickListener {

	public interface OnCheckChangedListener {
		void onCheckChanged(boolean isChecked);
	}

	private boolean checked = false;
	private OnCheckChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public void setOnCheckChangedListener(OnCheckChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		setChecked(!checked);
		if (listener != null)
			listener.onCheckChanged(checked);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		paint.setColor(checked ? Color.rgb(0x4C, 0xD9, 0x64) : Color.LTGRAY);
		canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(checked ? w - r : r, r, r - 3, paint);
	}
}
