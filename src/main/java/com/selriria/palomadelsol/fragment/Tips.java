/*
 * Web fragment that shows the bundled wltips.htm asset for the Tips tab.
 */
package com.selriria.palomadelsol.fragment;

import com.selriria.library.fragment.WebFragment;

public class Tips  extends WebFragment{
	public Tips() {
		url = "file:///android_asset/wltips.htm";
	} 
}
