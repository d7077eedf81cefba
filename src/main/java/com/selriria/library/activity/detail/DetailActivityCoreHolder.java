package com.selriria.library.activity.detail;

import com.selriria.library.activity.common.DetailActivityCore;

/**
 * A screen that edits a detail through a DetailActivityCore.
 */
public interface DetailActivityCoreHolder {

	DetailActivityCore getCore();
}
