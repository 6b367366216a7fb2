// Stand-in for the wheel widget library's kankan.wheel.widget.OnWheelClickedListener: told when
// an item of a wheel is tapped.
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
