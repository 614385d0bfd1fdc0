package org.cyletor.rpncommon;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
* The Preferences screen; RpnCalc.updatePreferences reads what it sets.
**/
public class CalcPreferences extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    addPreferencesFromResource(R.xml.preferences);
  }
}
