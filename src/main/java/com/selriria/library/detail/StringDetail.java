/*
 * Keeps value and editText in step: getRowWithName builds the field from the value, getValue
 * writes the value into it, and setValue reads the typed text back.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

/**
 * Text detail edited in place: the row holds an EditText below the name.
 */
public class StringDetail extends DetailTypeWrapper {
	protected EditText editText;

	public StringDetail(DetailType detailType) {
		super(detailType);
	}

	@Override
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup row = super.getRowWithName(activity);
		// A new field is made each time the row is built; only the latest one is kept, and
		// getValue and setValue use it.
		editText = new EditText(activity);
		editText.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editText.setText(getValueText(activity));
		((ViewGroup) row.findViewById(android.support.v4.R.id.left)).addView(editText);
		return row;
	}

	@Override
	public boolean getValue(Activity activity) {
		// Before any row is built there is no field, so false is returned and value is left as it
		// is.
		if (editText == null) {
			return false;
		}
		editText.setText(getValueText(activity));
		return valid(value);
	}

	@Override
	public void setValue(Activity activity) {
		if (editText == null) {
			return;
		}
		value = editText.getText().toString();
	}
}
