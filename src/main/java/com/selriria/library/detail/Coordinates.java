/*
 * Wraps a detail whose value is a "latitude,longitude" string. Editing opens the SetCoordinates
 * activity. getValue only checks that the stored text has that shape. The review row shows the
 * text and a map button that starts an ACTION_VIEW intent with a geo: query built from the value.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.detail.SetCoordinates;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class Coordinates extends ActivityDetailTypeWrapper {
	private static final String TAG = Coordinates.class.toString();
	/**
	 * Only stored and read back through its getter and setter.
	 */
	private boolean userModified = false;

	public Coordinates(DetailType detailType) {
		super(detailType);
		this.activityClass = SetCoordinates.class;
	}

	/**
	 * Only logs; the value is left unchanged.
	 */
	public void setValue(Activity activity) {
		Log.i(TAG, "setValue " + value);
		Log.i(TAG, String.valueOf(value));
	}

	public void setValue(boolean b) {
		value = b ? "YES" : "NO";
	}

	/**
	 * True only for exactly two comma-separated parts that both parse as doubles. For example,
	 * "45.5,-122.6" passes, while "45.5", "a,b" and "1,2,3" all fail.
	 */
	public boolean getValue(Activity activity) {
		Log.i(TAG, "getValue " + value);
		if(value == null) return(false);
		
		String[] parts = value.split(",");
		if(parts.length != 2) return(false);
		try {
			double lat = Double.parseDouble(parts[0]);
			double longitude = Double.parseDouble(parts[1]);
			return(true);
		} catch(Exception e) {
			
		}
		return(false);
	}

	@Override
	protected int getIcon() {
		return (R.drawable.ic_menu_mapmode);
	}

	public boolean isUserModified() {
		return userModified;
	}

	public void setUserModified(boolean userModified) {
		this.userModified = userModified;
	}
	
	@Override
	public List<View> getReview(final AppCompatActivity activity) {
		
		
		
		ViewGroup view = (ViewGroup) View.inflate(activity,
				R.layout.detail_edit_row, null);
		TextView textView = (TextView) view.findViewById(R.id.name);
		textView.setText(getDetailType().getName());
		textView = (TextView) view.findViewById(R.id.value);
		textView.setText(value);

		ImageButton button = (ImageButton) view.findViewById(R.id.button);

		button.setImageResource(R.drawable.ic_menu_mapmode);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, a value of "45.5,-122.6" becomes "geo:0,0?q=45.5,-122.6", so the
				// map app searches for that point.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(String.format("geo:0,0?q=%s", value)));
				activity.startActivity(intent);
			}
		});

		List<View> listViews = new ArrayList<View>();
		listViews.add(view);
		return(listViews);
	}
}
