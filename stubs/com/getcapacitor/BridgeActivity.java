package com.getcapacitor;

/**
 * Stand-in for Capacitor's BridgeActivity, the app's web runtime, which can't be had here: a plain
 * Activity that lets MainActivity run, with no web view or plugins behind it.
 */
public class BridgeActivity extends android.app.Activity {
}
