/*
 * Reuses the text row and then replaces its input type so the keyboard takes signed decimal
 * numbers; this relies on the parent having just created editText.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;

import com.selriria.library.domain.DetailType;

/**
 * Text detail with the number keyboard.
 */
public class NumberDetail extends StringDetail {

	public NumberDetail(DetailType detailType) {
		super(detailType);
	}

	@Override
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup row = super.getRowWithName(activity);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		return row;
	}
}
