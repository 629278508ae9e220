package com.vmware.view.client.android.cdk;

/**
 * The task of logging off a launch item's session (Client.logOffLaunchItem).
 * TYPE names it in the EXTRA_TASK_TYPE extra that reports the task's result.
 */
public class KillSessionTask {
    public static final long TYPE = 1;
}
