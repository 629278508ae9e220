package com.vmware.view.client.android;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The window of one remote application (UnityWindow starts one per window). Only declared so far:
 * DesktopView and unity/UnityWindow name this type; it comes in with them, so the file stays out
 * of the build until then.
 */
public class AppActivity extends AppCompatActivity {
}
