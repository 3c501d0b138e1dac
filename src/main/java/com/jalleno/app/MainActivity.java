/*
 * Hosts the app in Capacitor's BridgeActivity without adding behaviour.
 */
package com.jalleno.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
