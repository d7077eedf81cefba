// Stand-in for the Crashlytics class of the same name (the service is defunct): a Fabric Kit that
// reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	public Crashlytics() {
	}
}
