/*
 * Gives SessionService its tag, tag-derived class name and alive acknowledgement action in
 * initComponents.
 */
package com.vmware.view.client.android;

public class SessionService8 extends SessionService {

	@Override
	protected void initComponents() {
		TAG = "SessionService8";
		SERVICE_CLASS_NAME = "com.vmware.view.client.android." + TAG;
		aliveAckAction = "ACTION_SESSION_ALIVE_RESPONSE8";
	}

}
