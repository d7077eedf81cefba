/*
 * Web fragment that shows the bundled contacts.htm asset, as Contacts does.
 */
package com.selriria.palomadelsol.fragment;

import com.selriria.library.fragment.WebFragment;

public class Contact  extends WebFragment{ 
    
 
	public Contact() {
		url = "file:///android_asset/contacts.htm";
	} 
}
