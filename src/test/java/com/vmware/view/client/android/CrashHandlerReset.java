package com.vmware.view.client.android;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Each test's VMwareViewApplication installs its crash reporter as the JVM's default handler and
 * keeps the one before it, so without this a stray thread of a later test would reach the
 * reporters of finished tests. Every test starts from the JVM's own handler.
 */
public class CrashHandlerReset extends RunListener {

    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void testFinished(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }
}
