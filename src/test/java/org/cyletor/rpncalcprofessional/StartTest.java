/*
 * Robolectric test that launches the calculator activity and checks that its X display reads
 * "0.00".
 */
package org.cyletor.rpncalcprofessional;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launchShowsBusinessKeypad() {
    // setupActivity runs create, start and resume, so the views exist before the lookup below.
    RpnCalcProfessional calc = Robolectric.setupActivity(RpnCalcProfessional.class);
    assertEquals("0.00", ((TextView) calc.findViewById(R.id.XDisplay)).getText().toString());
  }
}
