/*
 * Web fragment that shows the bundled contacts.htm asset for the Contacts tab.
 */
package com.selriria.palomadelsol.fragment;

import com.selriria.library.fragment.WebFragment;

public class Contacts  extends WebFragment{ 
	public Contacts() {
		url = "file:///android_asset/contacts.htm";
	} 
}
