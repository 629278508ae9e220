/*
 * An empty final class that declares no constants or members.
 */
package com.vmware.view.client.android;

public final class ConstantsHolder {
}
