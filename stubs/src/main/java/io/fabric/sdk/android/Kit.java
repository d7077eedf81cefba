// Stand-in for the Fabric SDK class of the same name: a component handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
