package org.cyletor.rpncalcprofessional;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start: resolves the manifest's MAIN/LAUNCHER activity, launches it and
 * prints what the X display and the status line show. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(launch, 0).get(0);
    launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    Activity activity = Robolectric.buildActivity(
        Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
    System.out.println("X display: " + ((TextView) activity.findViewById(R.id.XDisplay)).getText());
    System.out.println("status line: " + ((TextView) activity.findViewById(R.id.StatusLine)).getText());
  }
}
