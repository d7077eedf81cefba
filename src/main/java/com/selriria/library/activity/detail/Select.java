package com.selriria.library.activity.detail;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.SelectOne;
import com.selriria.library.detail.detail.DetailTypeWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the options of a single choice (SelectOne or Menu). Tapping one hands it to the detail,
 * which stores it and leaves or goes on.
 */
public class Select extends DetailActivity {
	private static final String TAG = Select.class.toString();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.select);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		if (app.wasKilled(this)) return;

		final SelectOne selectOne = (SelectOne) core.getDetail();
		core.addDescription(this, (LinearLayout) findViewById(R.id.selectHeader));

		// One line per option, in the detail's order, so the position is the option's index.
		List<String> names = new ArrayList<String>();
		for (DetailTypeWrapper option : selectOne.getDetails()) {
			names.add(option.getDetailType().getName());
		}
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		int selected = selectOne.getDetails().indexOf(selectOne.getSelectionWrapper());
		if (selected >= 0) {
			listView.setItemChecked(selected, true);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "selected " + position);
				selectOne.select(position, Select.this, view);
			}
		});
	}
}
