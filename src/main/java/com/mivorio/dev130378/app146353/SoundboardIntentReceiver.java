/*
 * Broadcast receiver whose onReceive is empty, so any broadcast it gets is ignored.
 */
package com.mivorio.dev130378.app146353;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
