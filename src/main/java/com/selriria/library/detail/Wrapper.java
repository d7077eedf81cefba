package com.selriria.library.detail;

import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

/**
 * Plain detail with the default behaviour, e.g. an option of a select.
 */
public class Wrapper extends DetailTypeWrapper {

	public Wrapper(DetailType detailType) {
		super(detailType);
	}
}
