package com.android.superdeskclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;

/**
 * A {@link ListPreference} to specify repeated days of the week of an alarm.
 */
public class RepeatPreference extends ListPreference {
  
  /** Selected days of the week */
   private Alarm.DaysOfWeek selectedDays = new Alarm.DaysOfWeek(0);
  
  /** Days changed in the pop up dialog */
   Alarm.DaysOfWeek pendingDays = new Alarm.DaysOfWeek(0);
  
  public RepeatPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    /** The repeat options given in the pop up dialog */
    final String[] wkdays = new DateFormatSymbols().getWeekdays();
    // getWeekdays is indexed by Calendar constants: 1 is Sunday through 7 Saturday, 0 unused.
    // Labels are reordered to start Monday and end Sunday.
    final String[] dayOfWeekLabels = new String[7];
    //从周一开始排列，周日放在最后。
    dayOfWeekLabels[0] = wkdays[2];
    dayOfWeekLabels[1] = wkdays[3];
    dayOfWeekLabels[2] = wkdays[4];
    dayOfWeekLabels[3] = wkdays[5];
    dayOfWeekLabels[4] = wkdays[6];
    dayOfWeekLabels[5] = wkdays[7];
    dayOfWeekLabels[6] = wkdays[1];
    
    setEntries(dayOfWeekLabels); 
    setEntryValues(dayOfWeekLabels);
  }
  
  @Override
  protected void onDialogClosed(boolean positiveResult) {
    // Only a positive close copies pendingDays into selectedDays; cancelling discards dialog
    // edits.
    if (positiveResult) {
      selectedDays.copyFrom(pendingDays);
      setSummary(selectedDays.getSummary(getContext(), true));
      callChangeListener(selectedDays);
    } else {
      pendingDays.copyFrom(selectedDays);
    }
  }

  public void setDaysOfWeek(Alarm.DaysOfWeek days) {
    selectedDays.copyFrom(days);
    pendingDays.copyFrom(days);
    setSummary(days.getSummary(getContext(), true));
  }

  public Alarm.DaysOfWeek getDaysOfWeek() {
    return selectedDays;
  }
  
  @Override 
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    final CharSequence[] entries = getEntries();
    final CharSequence[] entryValues = getEntryValues();
    
    builder.setMultiChoiceItems(entries, selectedDays.toBits(), new RepeatChoiceListener(this));
  }

  static class RepeatChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    private final RepeatPreference pref;

    RepeatChoiceListener(RepeatPreference pref) {
      this.pref = pref;
    }

    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
      pref.pendingDays.set(which, isChecked);
    }
  }
}
