/*
 * Web fragment that shows the bundled resources.htm asset for the Resources tab.
 */
package com.selriria.palomadelsol.fragment;

import com.selriria.library.fragment.WebFragment;

public class Resources  extends WebFragment{ 
	public Resources() {
		url = "file:///android_asset/resources.htm";
	} 
	
}
