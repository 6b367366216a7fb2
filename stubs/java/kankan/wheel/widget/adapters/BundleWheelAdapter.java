// Stand-in for the wheel widget library's kankan.wheel.widget.adapters.BundleWheelAdapter (a
// text adapter over a list of Bundles, from the modified copy of the library): each item is a
// view inflated from the item layout whose text view shows the item's Bundle string under `value`.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class BundleWheelAdapter {
	/** Bundle key that identifies an item. */
	public String key;
	/** Bundle key of the text shown for an item. */
	public String value;

	private final Context context;
	private final ArrayList<Bundle> items;
	private int itemResource;
	private int itemTextResource;

	public BundleWheelAdapter(Context context, ArrayList<Bundle> items) {
		this.context = context;
		this.items = items;
	}

	/** Layout of one item. */
	public void setItemResource(int itemResource) {
		this.itemResource = itemResource;
	}

	/** Id of the TextView inside the item layout. */
	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	public int getItemsCount() {
		return items.size();
	}

	/** The view of item {@code index}, blank for an index outside the list. */
	public View getItem(int index, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(itemResource, parent, false);
		TextView text = (TextView) view.findViewById(itemTextResource);
		text.setText(index >= 0 && index < items.size() ? items.get(index).getString(value) : "");
		return view;
	}
}
