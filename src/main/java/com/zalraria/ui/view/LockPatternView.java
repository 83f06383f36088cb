/*
 * Draws a 3x3 grid of dots and turns a finger drag into an ordered list of cells. onTouchEvent
 * maps each touch point to a cell using the same centred-square geometry that onDraw uses. addCell
 * grows the shared pattern list and fills in skipped middle cells. The listener is told when a
 * gesture starts, when the pattern is cleared, when each cell is added and when the pattern is
 * finished. displayMode only changes the drawing colour and goes back to Correct whenever the
 * pattern is cleared.
 */
package com.zalraria.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势密码控件：按下并滑过圆点连成图案，松开时回调 onPatternDetected
 */
public class LockPatternView extends View {

	/**
	 * 3x3 中的一个点
	 */
	public static class Cell {
		/**
		 * The nine cells are created once and handed out by of, so a given row and column always
		 * give the same instance. Cell does not override equals, so contains checks on the pattern
		 * rely on that sharing.
		 */
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++)
					CELLS[i][j] = new Cell(i, j);
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			return CELLS[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener onPatternListener;
	private final ArrayList<Cell> pattern = new ArrayList<Cell>();
	private DisplayMode displayMode = DisplayMode.Correct;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Last touch position, used to draw the live line from the last cell to the finger.
	 */
	private float touchX = -1, touchY = -1;
	/**
	 * True between a down event and the matching up event; move events are ignored otherwise.
	 */
	private boolean drawing = false;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.onPatternListener = listener;
	}

	/**
	 * Used to colour a finished pattern, for example red for a wrong one. The colour lasts until
	 * the next clearPattern or new touch.
	 */
	public void setDisplayMode(DisplayMode mode) {
		this.displayMode = mode;
		invalidate();
	}

	public void clearPattern() {
		pattern.clear();
		displayMode = DisplayMode.Correct;
		drawing = false;
		invalidate();
	}

	/**
	 * Each cell is a third of the shorter side, so the grid is a centred square. On a 900x1200
	 * view the cell size is 300, column 0's centre is at x 150 and row 0's centre is at y 300 (150
	 * of vertical margin plus 150).
	 */
	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int column) {
		return (getWidth() - cellSize() * 3) / 2 + cellSize() * (column + 0.5f);
	}

	private float centerY(int row) {
		return (getHeight() - cellSize() * 3) / 2 + cellSize() * (row + 0.5f);
	}

	/** 命中半径内的点，未命中返回 null */
	private Cell hitCell(float x, float y) {
		// The hit radius is a third of a cell, the same as the drawn ring radius, so a point
		// between rings returns null.
		float radius = cellSize() / 3;
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				if (Math.hypot(x - centerX(j), y - centerY(i)) <= radius)
					return Cell.of(i, j);
		return null;
	}

	private void addCell(Cell cell) {
		if (cell == null || pattern.contains(cell))
			return;
		// 跳过的中间点自动补上（如 0 到 2 经过 1）
		if (!pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			int dr = cell.getRow() - last.getRow(), dc = cell.getColumn() - last.getColumn();
			// A middle cell is added only when the row and the column each differ by 0 or 2. So
			// (0,0) to (0,2) adds (0,1) and (0,0) to (2,2) adds (1,1), while a jump such as (0,0)
			// to (2,1) adds nothing.
			if (Math.abs(dr) != 1 && Math.abs(dc) != 1) {
				Cell middle = Cell.of(last.getRow() + dr / 2, last.getColumn() + dc / 2);
				if (!pattern.contains(middle))
					pattern.add(middle);
			}
		}
		pattern.add(cell);
		// The listener gets a copy, so changing it does not change the view's pattern.
		if (onPatternListener != null)
			onPatternListener.onPatternCellAdded(new ArrayList<Cell>(pattern));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled view does not consume the event, so no gesture starts.
		if (!isEnabled())
			return false;
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture always starts from an empty pattern in the normal colour, even if the
			// last result was shown as wrong.
			clearPattern();
			if (onPatternListener != null)
				onPatternListener.onPatternCleared();
			drawing = true;
			if (onPatternListener != null)
				onPatternListener.onPatternStart();
			addCell(hitCell(touchX, touchY));
			break;
		case MotionEvent.ACTION_MOVE:
			if (drawing)
				addCell(hitCell(touchX, touchY));
			break;
		case MotionEvent.ACTION_UP:
			if (drawing) {
				drawing = false;
				// A release without any cell hit reports nothing.
				if (!pattern.isEmpty() && onPatternListener != null)
					onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			if (onPatternListener != null)
				onPatternListener.onPatternCleared();
			break;
		}
		// Redraws on every event so the live line follows the finger.
		invalidate();
		// Consuming the down event is what keeps the following move and up events coming to this
		// view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = cellSize();
		int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x33, 0x99, 0xFF);
		// 连线
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(size / 20);
		paint.setColor(color);
		for (int i = 1; i < pattern.size(); i++) {
			Cell a = pattern.get(i - 1), b = pattern.get(i);
			canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()), centerX(b.getColumn()), centerY(b.getRow()), paint);
		}
		// The trailing line is drawn only while dragging, from the last cell to the current touch
		// point.
		if (drawing && !pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), touchX, touchY, paint);
		}
		// 圆点
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				boolean selected = pattern.contains(Cell.of(i, j));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(size / 40);
				paint.setColor(selected ? color : Color.GRAY);
				canvas.drawCircle(centerX(j), centerY(i), size / 3, paint);
				if (selected) {
					paint.setStyle(Paint.Style.FILL);
					// Selected cells also get a filled centre dot whose radius is a ninth of the
					// cell size.
					canvas.drawCircle(centerX(j), centerY(i), size / 9, paint);
				}
			}
		}
	}
}
