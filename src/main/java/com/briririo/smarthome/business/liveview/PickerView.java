/*
 * Draws a vertical wheel picker whose centred item is items[selectedIndex], with text scaled and
 * faded by distance from the centre. Scrolling does not move the index but rotates the items list
 * in place, so only offsetY, the sub-item drag distance, changes. On release, a Timer ticks every
 * 10 ms into the Handler, which eases offsetY back to zero and then calls the OnSelectListener.
 * Drawing waits until onMeasure has recorded the size.
 */
package com.briririo.smarthome.business.liveview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主要功能：滚轮选择控件
 */
public class PickerView extends View {

	/**
	 * setData replaces this with the caller's list, which is then rotated in place, so that list
	 * must support remove and add at index 0, as ArrayList does.
	 */
	private List<String> items = new ArrayList<>();

	private int viewHeight;
	private int viewWidth;

	private float maxTextSize;
	private float minTextSize;

	private float maxAlpha = 255;
	private float minAlpha = 120;

	private int selectedColor;
	private int unselectedColor;
	// 当前选中项的位置
	private int selectedIndex;
	private float lastY;

	// 偏移像素 = 当前Y - 上一次的Y
	private float offsetY = 0;

	private boolean measured = false;

	private OnSelectListener onSelectListener;

	private Timer timer = new Timer();
	private ScrollTask scrollTask;

	// 松手后的回弹滚动
	Handler handler = new Handler() {
		// Handler() binds to the looper of the thread that builds the view, so these steps run
		// there. Each tick moves offsetY 2 px toward zero, e.g. 7 → 5 → 3 → 1; below 2 it snaps to
		// 0, stops the task and reports the selection.
		@Override
		public void handleMessage(Message msg) {
			if (Math.abs(offsetY) < 2) { //滚动停止时
				offsetY = 0;
				if (scrollTask != null) {
					scrollTask.cancel();
					scrollTask = null;
					notifySelected();
				}
			} else {
				offsetY = offsetY - offsetY / Math.abs(offsetY) * 2;
			}
			invalidate();
		}
	};

	public PickerView(Context context) {
		this(context, null);
	}

	public PickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs, context);
	}

	// 加载控件属性
	private void initAttributes(AttributeSet attributeSet, Context context) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float mDensity = dm.density;

		// Attributes are read by raw index into R.styleable.PickerView, so the indices follow the
		// attribute order declared there; 80 and 40 are fallback pixel sizes.
		TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PickerView);
		selectedColor = typedArray.getColor(3, context.getResources().getColor(R.color.bsm_next_bg));
		unselectedColor = typedArray.getColor(2, context.getResources().getColor(R.color.gray_999999));
		maxTextSize = typedArray.getDimension(0, 80);
		minTextSize = typedArray.getDimension(1, 40);
		typedArray.recycle();
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}

	private void notifySelected() {
		// 回调选中
		if (onSelectListener != null)
			onSelectListener.onSelect(items.get(selectedIndex));
	}

	public void setData(List<String> items) {
		this.items = items;
		selectedIndex = items.size() / 2;
		invalidate();
	}

	public void setSelected(int selected) {
		this.selectedIndex = selected;
		// Rotates the list so the chosen item lands at size/2, with selectedIndex ending there
		// too. For 5 items and index 4, change is -2: two shiftUp calls turn [a,b,c,d,e] into
		// [c,d,e,a,b], and the index drops to 2, still on e.
		int change = items.size() / 2 - this.selectedIndex;
		if (change < 0) {
			for (int i = 0; i < -change; i++) {
				shiftUp();
				this.selectedIndex--;
			}
		} else if (change > 0) {
			for (int i = 0; i < change; i++) {
				shiftDown();
				this.selectedIndex++;
			}
		}
		invalidate();
	}

	public void setSelected(String mSelectItem) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).equals(mSelectItem)) {
				setSelected(i);
				break;
			}
		}
	}

	public String getCurrentItem() {
		return items.get(selectedIndex);
	}

	// 数据转位，
	private void shiftUp() {
		String first = items.get(0);
		items.remove(0);
		items.add(first);
	}

	// 向下移
	private void shiftDown() {
		String last = items.get(items.size() - 1);
		items.remove(items.size() - 1);
		items.add(0, last);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewHeight = getMeasuredHeight();
		viewWidth = getMeasuredWidth();
		measured = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (measured) {
			drawContent(canvas);
		}
	}

	private void drawContent(Canvas canvas) {

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);

		//绘制中间文字
		paint.setColor(selectedColor);
		// With viewHeight 400 the threshold is 100, so offsetY 50 gives scale 0.75. With the
		// fallback sizes that means text size 40 + 40 × 0.75 = 70 and alpha 120 + 135 × 0.75,
		// truncated to 221.
		float scale = computeScale(viewHeight / 4.0F, offsetY);
		//设置textsize渐变
		paint.setTextSize(minTextSize + (maxTextSize - minTextSize) * scale);
		//绘制渐变透明度
		paint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));

		double x = viewWidth / 2.0;
		double y = viewHeight / 2.0 + offsetY;
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		float baseline = (float) (y - (fm.bottom / 2.0 + fm.top / 2.0));

		//绘制选中的文字
		canvas.drawText(items.get(selectedIndex), (float) x, baseline, paint);
		// The lines sit (maxTextSize + minTextSize) / 2 above and below the centre, 60 px with the
		// fallback sizes, and share the unselected colour with the neighbours drawn next.
		paint.setColor(unselectedColor);
		//绘制选中项上下的分隔线
		canvas.drawLine(0, viewHeight / 2 - maxTextSize / 2 - minTextSize / 2, viewWidth,
				viewHeight / 2 - maxTextSize / 2 - minTextSize / 2, paint);
		canvas.drawLine(0, viewHeight / 2 + maxTextSize / 2 + minTextSize / 2, viewWidth,
				viewHeight / 2 + maxTextSize / 2 + minTextSize / 2, paint);
		//绘制上方data
		for (int i = 1; (selectedIndex - i) >= 0; i++) {

			drawItem(canvas, i, -1, paint);
		}
		//绘制下方data
		for (int i = 1; (selectedIndex + i) < items.size(); i++) {
			drawItem(canvas, i, 1, paint);
		}

	}

	private void drawItem(Canvas canvas, int i, int type, Paint paint) {
		float itemHeight = minTextSize * 2.8f;

		// d is the neighbour's distance from centre, one item height per step shifted by the drag.
		// With 112 px items and viewHeight 400, d passes the 100 px threshold, so neighbours draw
		// at minimum size and alpha.
		float d = itemHeight * i + type * offsetY;
		float scale = computeScale(viewHeight / 4.0F, d);

		paint.setTextSize(minTextSize + (maxTextSize - minTextSize) * scale);
		paint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));

		double x = viewHeight / 2.0;
		double y = x + type * d; //type 1 向下，type -1 向上
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		float baseline = (float) (y - (fm.bottom / 2.0 + fm.top / 2.0));
		double x1 = viewWidth / 2.0;

		canvas.drawText(items.get(selectedIndex + type * i),
				(float) x1, baseline, paint);
	}

	/**
	 * 中间数据的渐变移动
	 */
	private float computeScale(float threshold, float diff) {
		// Parabolic fall-off: 1 at diff 0 and 0 at diff equal to threshold, clamped to 0 beyond
		// that.
		double v = 1 - Math.pow(diff / threshold, 2);
		float scale = (float) v;
		scale = scale < 0 ? 0 : scale;
		return scale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				handleDown(event);
				break;
			case MotionEvent.ACTION_MOVE:
				handleMove(event);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handleUp(event);
				break;
		}
		// Consuming every event, including ACTION_DOWN, keeps the later moves and the release
		// coming to this view; ACTION_CANCEL is treated like a release.
		return true;
	}

	private void handleDown(MotionEvent event) {
		if (scrollTask != null) {
			scrollTask.cancel();
			scrollTask = null;
		}
		lastY = event.getY();
	}

	private void handleMove(MotionEvent event) {

		offsetY += (event.getY() - lastY);
		// Past half an item height, the list rotates one step and offsetY loses a full item
		// height, keeping it near zero. With 112 px items, 60 becomes -52 after shiftDown brings
		// the previous item to the centre.
		if (offsetY > (minTextSize * 2.8f) / 2) {
			shiftDown();
			offsetY = offsetY - (minTextSize * 2.8f);
		} else if (offsetY < (-(minTextSize * 2.8f) / 2)) {
			shiftUp();
			offsetY = offsetY + (minTextSize * 2.8f);
		}
		lastY = event.getY();
		invalidate();
	}

	private void handleUp(MotionEvent event) {
		if (Math.abs(offsetY) < 0.0001) {
			offsetY = 0;
			return;
		}
		if (scrollTask != null) {
			scrollTask.cancel();
			scrollTask = null;
		}
		scrollTask = new ScrollTask(handler);
		timer.schedule(scrollTask, 0, 10);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detach cancels and drops the Timer, and a cancelled Timer refuses new tasks, so a fresh
		// one is needed before handleUp, which never reads its event, can schedule.
		if (timer == null) {
			timer = new Timer();
		}
		// Resumes a spring-back that an earlier detach cut off.
		handleUp(null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrollTask != null) {
			scrollTask.cancel();
			scrollTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	class ScrollTask extends TimerTask {
		Handler handler;

		public ScrollTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Runs on the timer thread and only posts an empty message; all state changes happen
			// in handleMessage.
			handler.sendMessage(handler.obtainMessage());
		}
	}

	public interface OnSelectListener {
		void onSelect(String text);
	}

}
