/*
 * Class with no members, so an instance carries only its type.
 */
package com.vmware.view.client.android.appshift;

public class EmptyPlaceholder {
}
