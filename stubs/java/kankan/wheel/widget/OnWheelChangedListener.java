// Stand-in for the wheel widget library's kankan.wheel.widget.OnWheelChangedListener: told when a
// wheel's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
