/*
 * A web fragment that shows the bundled home page asset.
 */
package com.selriria.palomadelsol.fragment;

import com.selriria.library.fragment.WebFragment;

public class Home extends WebFragment {
	public Home() {
		url = "file:///android_asset/home.htm";
	}
}
