/*
 * Web fragment that shows the bundled resources.htm asset, as Resources does.
 */
package com.selriria.palomadelsol.fragment;

import com.selriria.library.fragment.WebFragment;

public class Council  extends WebFragment{ 
	public Council() {
		url = "file:///android_asset/resources.htm";
	} 
}
