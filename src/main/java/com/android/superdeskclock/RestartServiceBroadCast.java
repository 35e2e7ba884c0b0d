package com.android.superdeskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After a reboot the system has dropped the pending alarm: set the next one again.
 */
public class RestartServiceBroadCast extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    AlarmProvider.refreshNextAlert(context);
  }
}
