/*
 * Package names of the anchor apps the SDK may bind to, listed in search order, with a display
 * name for each at the same index.
 */
package com.lanrilor.sdk;

public class AnchorPackages {

    public static final String[] packages = {
            "com.lanrilor.androidagent"
            , "com.lanrilor.vmworkspace"
            , "com.lanrilor.androidagent.connect"
            , "com.lanrilor.workspace"
            , "com.lanrilor.workspace.connect"
            , "com.lanrilor.androidagent.afwtestdebug"
    };

    /**
     * Each entry here names the package at the same index in packages, so both arrays must keep
     * the same length and order.
     */
    public static final String[] names = {
            "Agent"
            , "Workspace ONE"
            , "Agent(Connect)"
            , "Workspace"
            , "Workspace(Connect)"
            , "Agent(Hashtag)"
    };
}
