/*
 * Gives SessionService its tag, tag-derived class name and alive acknowledgement action in
 * initComponents.
 */
package com.vmware.view.client.android;

public class SessionService5 extends SessionService {

	@Override
	protected void initComponents() {
		TAG = "SessionService5";
		SERVICE_CLASS_NAME = "com.vmware.view.client.android." + TAG;
		aliveAckAction = "ACTION_SESSION_ALIVE_RESPONSE5";
	}
	
}
