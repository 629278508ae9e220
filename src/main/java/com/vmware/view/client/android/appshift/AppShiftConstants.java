/*
 * Holder class for AppShift constants; it declares no members.
 */
package com.vmware.view.client.android.appshift;

public final class AppShiftConstants {
}
