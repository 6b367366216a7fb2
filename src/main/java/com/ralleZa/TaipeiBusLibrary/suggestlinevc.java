/*
 * Shows a list of bus lines that arrives through the launching intent, where the first entry is
 * the user's chosen line and the rest are suggestions. Tapping a row or its checkbox writes a
 * "checked" flag into that entry's bundle. The adapter reads the same bundle list, and the
 * favorites dialog receives it too. The add button opens the dialog only when at least one entry
 * is checked. A settings database helper is opened in onResume and closed in onPause, so it exists
 * only while the screen is in the foreground.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class suggestlinevc extends templatevc implements AdapterView.OnItemClickListener, Ifavdialog {
	private ArrayList<Bundle> arrdata;
	private ListView tblview;
	favdialog dgfav;
	private SettingHelper settingdb;
	private vcAdapter adapter;
	@Override
	public void onResume() {
		super.onResume();
		settingdb = new SettingHelper(this);
		settingdb.openDataBase();
		reloadData();
	}
	@Override
	public void onPause() {
		super.onPause();
		settingdb.close();
		settingdb=null;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * The new adapter wraps the same arrdata list, so checked flags set earlier stay in place
	 * after a resume.
	 */
	public void reloadData() {
		adapter = new vcAdapter(arrdata);
		tblview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	@Override
	public void btnhome_click(View v) {
		Intent newIntent = new Intent(getApplicationContext(), rootvc.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(newIntent);
	}
	public void btnadd_click(View v) {
		Boolean anychecked=false;
		// An empty list leaves anychecked false and shows the toast.
		for (Bundle bundle : arrdata) {
			if (bundle.getBoolean("checked")) {
				anychecked=true;
				break;
			}
		}
		if (!anychecked) {
			Toast.makeText(getApplicationContext(),
					"請至少選擇一條路線加入", Toast.LENGTH_SHORT)
					.show();
		}
		else {
			favdialog dg = new favdialog(this, this, "未命名");
			// The dialog receives the same list, including the checked flags and the unchecked
			// entries.
			dg.arrdata=arrdata;
			dg.show();	
		}
	}
	CompoundButton.OnCheckedChangeListener cb_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			CheckBox cb = (CheckBox) buttonView;
			docheck(cb, isChecked);
		}
	};

	/**
	 * The checkbox tag holds the row position, for example the Integer 3, which becomes "3" and
	 * then index 3. When the checkbox listener triggers this call, the box already has the new
	 * state, so setChecked changes nothing and does not fire the listener again.
	 */
	private void docheck(CheckBox cb, Boolean isChecked) {
		int index = Integer.parseInt(cb.getTag().toString());
		arrdata.get(index).putBoolean("checked", isChecked);
		cb.setChecked(isChecked);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CheckBox cb = (CheckBox) view.findViewById(R.id.cb);
		// Toggling here fires the checkbox listener once more, which writes the same value a
		// second time.
		docheck(cb, !cb.isChecked());
	}
	public class vcAdapter extends BaseAdapter {
		private ArrayList<Bundle> arr;

		public vcAdapter(ArrayList<Bundle> data) {
			arr = data;
		}

		public int getCount() {
			return arr.size();
		}

		public Object getItem(int position) {
			return arr.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.suggestlinecell, null);
			}
			try {
				Bundle d = arr.get(position);
				if (d != null) {
					TextView lblheader = (TextView) v.findViewById(R.id.lblheader);
					TextView txtlinename = (TextView) v.findViewById(R.id.txtlinename);
					TextView txtfromto = (TextView) v.findViewById(R.id.txtfromto);
					CheckBox cb = (CheckBox) v.findViewById(R.id.cb);
					
					LinearLayout sectionheader=(LinearLayout)v.findViewById(R.id.losectionheader);
					if (sectionheader!=null) {
						// '&' binds tighter than '|', so this keeps the RGB of navbgint and forces
						// alpha to 0xB2. For example, 0xFF336699 becomes 0xB2336699.
						sectionheader.setBackgroundColor(app.navbgint & 0x00FFFFFF | 0xB2000000);
						app.adjustUIColor(sectionheader);
					}
					if (lblheader!=null) {
						// Rows are recycled, so the header is hidden first. Otherwise a view
						// reused at position 5 would still show the header from position 0 or 1.
						lblheader.setVisibility(View.GONE);
						if (position==0) {
							lblheader.setText(String.format("您選擇的路線:\n在 %s 上車\n往 %s",d.getString("st"),d.getString("lineto")));
							lblheader.setVisibility(View.VISIBLE);
						}
						else if (position==1) {
							lblheader.setText("建議路線:\n請點擊路線來切換是否加入");
							lblheader.setVisibility(View.VISIBLE);
						}
						
					}
					if (txtlinename!=null) {
						txtlinename.setText(d.getString("linename")+" "+d.getString("dir"));
					}
					if (txtfromto!=null) {
						txtfromto.setText(d.getString("linefrom")+" →"+d.getString("lineto"));
					}
					
					if (cb != null) {
						// The tag is updated before the listener is attached and setChecked runs.
						// Otherwise a recycled view's callback would write this row's state into
						// the bundle of the row it last showed.
						cb.setTag(position);
						cb.setOnCheckedChangeListener(cb_OnCheckedChangeListener);
						cb.setChecked(d.getBoolean("checked"));
					}
				}
			} catch (Exception e) {
				Log.i("vcAdapter", e.getLocalizedMessage());
			}
			return v;

		}
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggestlinevc);
		app = (ApplicationBanner) getApplication();
		arrdata = getIntent().getParcelableArrayListExtra("arrdata");
		// the first entry is the chosen line; only the suggestions start unchecked
		for (int i = 1; i < arrdata.size(); i++) {
			arrdata.get(i).putBoolean("checked", false);
		}
		tblview = (ListView) findViewById(R.id.tblview);
		tblview.setOnItemClickListener(this);
	}
	@Override
	public void dgfavcancel_click() {
	}

}
