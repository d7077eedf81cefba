/*
 * Keeps a detail type off the screen: getViews returns a new empty list, so no row is shown for
 * it.
 */
package com.selriria.library.detail;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class HiddenDetail extends Wrapper {

	public HiddenDetail(DetailType detailType) {
		super(detailType);
	}

	@Override
	public List<View> getViews(final AppCompatActivity activity) {
		return new ArrayList<View>();
	}


}
