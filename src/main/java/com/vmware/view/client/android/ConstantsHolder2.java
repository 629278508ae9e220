package com.vmware.view.client.android;

/**
 * Holds no members and is final, so it cannot be extended.
 */
public final class ConstantsHolder2 {
}
