// Stand-in for the wheel widget library's kankan.wheel.widget.WheelView (the modified copy with
// public Style and SHADOWS_COLORS): a small working wheel without scrolling physics. It shows
// VISIBLE_ITEMS rows of its adapter with the current item in the middle (blank rows past the
// ends), fades the rows above and below it with SHADOWS_COLORS, and marks the middle row with a
// band (Style 0) or two lines (any other Style). A tap on a row tells the clicking listeners;
// changing listeners hear of every change of the current item.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.BundleWheelAdapter;

public class WheelView extends LinearLayout {
	static final int VISIBLE_ITEMS = 5;

	public int Style = 0;
	public int[] SHADOWS_COLORS = new int[] { 0xFF333333, 0x00333333, 0x00333333 };

	private BundleWheelAdapter adapter;
	private int currentItem = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private final Paint paint = new Paint();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		paint.setColor(0x40808080);
		paint.setStrokeWidth(2);
	}

	public void setViewAdapter(BundleWheelAdapter adapter) {
		this.adapter = adapter;
		buildRows();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes {@code index} the current item at once (there is no scrolling, so {@code animated}
	 * changes nothing). Ignored without items, out of range, or when it already is current.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		buildRows();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, currentItem);
		}
	}

	private void buildRows() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
			final int index = i;
			View row = adapter.getItem(index, this);
			if (index >= 0 && index < adapter.getItemsCount()) {
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
							listener.onItemClicked(WheelView.this, index);
						}
					}
				});
			}
			addView(row);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() != VISIBLE_ITEMS) {
			return;
		}
		View middle = getChildAt(VISIBLE_ITEMS / 2);
		int width = getWidth();
		if (Style == 0) {
			canvas.drawRect(0, middle.getTop(), width, middle.getBottom(), paint);
		} else {
			canvas.drawLine(0, middle.getTop(), width, middle.getTop(), paint);
			canvas.drawLine(0, middle.getBottom(), width, middle.getBottom(), paint);
		}
		GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOWS_COLORS);
		top.setBounds(0, 0, width, middle.getTop());
		top.draw(canvas);
		GradientDrawable bottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOWS_COLORS);
		bottom.setBounds(0, middle.getBottom(), width, getHeight());
		bottom.draw(canvas);
	}
}
