/*
 * Sets this SessionActivity's log tag, tag-based prefix and alive-response broadcast action before
 * initialization.
 */
package com.vmware.view.client.android;

public class SessionActivity4 extends SessionActivity {
	@Override
	protected void onPreInit() {
		logTag = "SessionActivity4";
		packagePrefix = "com.vmware.view.client.android." + logTag;
		internalBroadcastAction = "ACTION_SESSION_ALIVE_RESPONSE4";
	}
}
