package com.android.superdeskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldalin.clock.activity.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * This widget displays a digital clock with an AM/PM indicator.
 */
public class DigitalClock extends LinearLayout {
  
  private boolean attached;

  Calendar calendar;
  private String timeFormat;
  
  private AmPmHolder amPmView;
  private TextView timeDisplay;
  
  private ContentObserver settingsObserver;
  
  boolean tickEnabled = true;

  public DigitalClock(Context context) {
    this(context, null);
  }

  public DigitalClock(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  /**
   * Needs onFinishInflate to have set calendar and views first. With ticking disabled, the
   * calendar keeps whatever time was set on it.
   */
  final void updateTime() { 
          if (tickEnabled) calendar.setTimeInMillis(System.currentTimeMillis());
      
          CharSequence newTime = DateFormat.format(timeFormat, calendar);
          timeDisplay.setText(newTime);
          amPmView.setAmPm(calendar.get(Calendar.AM_PM) == Calendar.AM);
  }
  
  private void updateTimeFormat() {
    // "h:mm" gives no leading zero, e.g. 9:05, with AM/PM shown in a separate view that the
    // 24-hour mode hides.
    String format = AlarmProvider.use24HourFormat(getContext()) ? "kk:mm" : "h:mm";
    this.timeFormat = format;
    amPmView.amPmText.setVisibility(format.equals("h:mm") ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    AlarmLog.log("onAttachedToWindow " + this);
    // The attached flag keeps receiver and observer from being registered twice or unregistered
    // when never registered.
    if (attached) {
      return;
    }
    attached = true;
    
    if (tickEnabled) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_TIME_TICK);
      filter.addAction(Intent.ACTION_TIME_CHANGED);
      filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
      
      /* monitor time ticks, time changes, and timezone changes */
      getContext().registerReceiver(timeReceiver, filter);
    }
    
    /* monitor 12/24-hour display preference */
    settingsObserver = new SettingsObserver();
    // Watches all system settings with descendants, so any change there re-reads the 12/24-hour
    // mode.
    getContext().getContentResolver().registerContentObserver(
            Settings.System.CONTENT_URI, true, settingsObserver);

    updateTime();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (!attached) {
      return;
    }
    attached = false;
    // tickEnabled must not change while attached, or this unregister would not match the earlier
    // registration.
    if (tickEnabled) getContext().unregisterReceiver(timeReceiver);
    getContext().getContentResolver().unregisterContentObserver(settingsObserver);
  }
  
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    timeDisplay = (TextView) findViewById(R.id.timeDisplay);
    amPmView = new AmPmHolder(this);
    calendar = Calendar.getInstance();
    updateTimeFormat();
  }
  
  static class AmPmHolder {
    private TextView amPmText;
    private String  amText;
    private String  pmText;
    
    AmPmHolder(View digitalClockView) {
      amPmText = (TextView) digitalClockView.findViewById(R.id.am_pm);
      // Index 0 is AM and 1 is PM, taken from the default locale when the holder is created.
      String[] strings = new DateFormatSymbols().getAmPmStrings();
      amText = strings[0];
      pmText = strings[1];
    }
    
    void setAmPm(boolean isAm) {
            amPmText.setText(isAm ? amText : pmText);
    }
  }

  private final BroadcastReceiver timeReceiver = new TimeTickReceiver(this);
  
  /* Observes 12/24-hour clock preference watcher */
  private class SettingsObserver extends ContentObserver {
    /**
     * The Handler binds to the creating thread's looper; created during attach, so onChange runs
     * on that thread.
     */
    public SettingsObserver() { super(new Handler()); }
    @Override
    public void onChange(boolean selfChange) {
            updateTimeFormat(); updateTime();
    }
  }
    
     final Handler handler = new Handler();  

  /* 时间走动、改时间、改时区时刷新显示 */
  static class TimeTickReceiver extends BroadcastReceiver {
    private final DigitalClock clock;

    TimeTickReceiver(DigitalClock clock) {
      this.clock = clock;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
        clock.calendar = Calendar.getInstance();
      }
      clock.handler.post(new Runnable() {
        public void run() {
          clock.updateTime();
        }
      });
    }
  }
}
