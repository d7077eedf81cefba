/*
 * Web fragment tab that shows the bundled about.htm asset page.
 */
package com.selriria.palomadelsol.fragment;

import com.selriria.library.fragment.WebFragment;

public class About  extends WebFragment{ 
	public About() {
		url = "file:///android_asset/about.htm"; 
	}
}
