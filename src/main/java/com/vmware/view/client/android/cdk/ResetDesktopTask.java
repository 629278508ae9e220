package com.vmware.view.client.android.cdk;

/**
 * The task of resetting a desktop (Client.resetDesktop).
 * TYPE names it in the EXTRA_TASK_TYPE extra that reports the task's result.
 */
public class ResetDesktopTask {
    public static final long TYPE = 2;
}
