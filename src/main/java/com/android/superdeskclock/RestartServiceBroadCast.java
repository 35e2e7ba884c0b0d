package com.android.superdeskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive has no body, so any broadcast delivered here is ignored.
 */
public class RestartServiceBroadCast extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
