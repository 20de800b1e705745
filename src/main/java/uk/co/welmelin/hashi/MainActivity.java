/*
 * Registers the HashiNative plugin before super.onCreate starts the bridge, so web code can call
 * it.
 */
package uk.co.welmelin.hashi;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(HashiNative.class);
    super.onCreate(savedInstanceState);
  }
}
