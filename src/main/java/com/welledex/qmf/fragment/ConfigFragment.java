/*
 * Shows the settings screen: two labels with the times the dataset was last modified and last
 * checked, a button that asks the hosting activity for a manual update, and two checkboxes that
 * write the automatic-update and reminder settings through on each change. Both labels are
 * refreshed when the view is built, and again whenever the app reports a dataset update or a
 * finished update check.
 */
package com.welledex.qmf.fragment;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welledex.qmf.App;
import com.welledex.qmf.AppFragment;
import com.welledex.qmf.DataStoreManager;
import com.welledex.qmf.R;
import com.welledex.qmf.service.ReminderService;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ConfigFragment extends AppFragment
{
  private static final String TAG = "ConfigFragment";

  private TextView infoLastModified;
  private TextView infoLastChecked;
  private Button checkNowButton;
  private CheckBox updatesEnabled;
  private CheckBox remindersEnabled;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.activity_config, container, false);

    infoLastModified = rootView.findViewById(R.id.last_modified);
    infoLastChecked = rootView.findViewById(R.id.last_checked);
    checkNowButton = rootView.findViewById(R.id.check_now_button);
    updatesEnabled = rootView.findViewById(R.id.updates_enabled);
    remindersEnabled = rootView.findViewById(R.id.reminders_enabled);

    checkNowButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        getAppActivity().manualDataUpdate();
      }
    });

    // Each checkbox gets its stored value before its listener is attached, so setting the initial
    // state does not write the setting back.
    updatesEnabled.setChecked(App.automaticUpdatesAreEnabled());
    updatesEnabled.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        App.setAutomaticUpdatesEnabled(isChecked);
      }
    });

    remindersEnabled.setChecked(ReminderService.remindersAreEnabled());
    remindersEnabled.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        ReminderService.setRemindersEnabled(isChecked);
      }
    });

    updateDates();
    return rootView;
  }

  /**
   * These callbacks use the views found in onCreateView, so they rely on that method having run
   * first.
   */
  @Override
  public void onDataSetUpdated()
  {
    updateDates();
  }

  @Override
  public void onDataSetUpdateChecked()
  {
    updateDates();
  }

  @Override
  public String getActionBarTitle()
  {
    return "Settings";
  }

  private void updateDates()
  {
    int unixTimeModified = DataStoreManager.getInstance().getDatasetTimestamp();
    // A stored value of zero is shown as Never rather than being formatted.
    if (unixTimeModified == 0)
    {
      infoLastModified.setText("Never");
    }
    else
    {
      Calendar cal = new GregorianCalendar();
      // The dataset timestamp is in whole seconds. Widening it to long before multiplying by 1000
      // keeps the result in range, since a value such as 1,700,000,000 times 1000 would overflow
      // an int.
      cal.setTime(new Date((long)unixTimeModified * 1000L));
      infoLastModified.setText(DateFormat.format("d MMM yyyy h:mm aa", cal));
    }
    long lastCheckTime = App.getLastUpdateCheck();
    if (lastCheckTime == 0)
    {
      infoLastChecked.setText("Never");
    }
    else
    {
      Calendar cal = new GregorianCalendar();
      // The last check time goes to Date unscaled, so it is already in milliseconds.
      cal.setTime(new Date(lastCheckTime));
      infoLastChecked.setText(DateFormat.format("d MMM yyyy h:mm aa", cal));
    }
  }
}
