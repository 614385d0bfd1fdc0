package org.openintents.intents;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the OpenIntents file manager's intent API, written from its callers in
 * ProgrammableCalc: it asks a file manager app to pick a file and reads the pick back. The file
 * manager app itself is a host program and is not part of this project.
 **/
public class FileManagerIntents {
  private static final String ACTION_PICK_FILE = "org.openintents.action.PICK_FILE";
  private static final String EXTRA_TITLE = "org.openintents.extra.TITLE";
  private static final String EXTRA_BUTTON_TEXT = "org.openintents.extra.BUTTON_TEXT";

  /**
   * Starts the file manager on folder |dir| for a result; throws ActivityNotFoundException when no
   * app answers the pick.
   **/
  public static void launchFilePicker(Activity activity, int requestCode, String dir,
      String title, String buttonText) {
    Intent intent = new Intent(ACTION_PICK_FILE);
    intent.setData(Uri.fromFile(new java.io.File(dir)));
    intent.putExtra(EXTRA_TITLE, title);
    intent.putExtra(EXTRA_BUTTON_TEXT, buttonText);
    activity.startActivityForResult(intent, requestCode);
  }

  /** Returns the path of the picked file, or null when nothing was picked. **/
  public static String getFilename(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
      return null;
    return data.getData().getPath();
  }
}
