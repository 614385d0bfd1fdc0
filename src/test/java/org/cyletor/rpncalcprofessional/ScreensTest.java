/*
 * Drives the calculator's menus, dialogs, preference screen, clipboard and file picker, checking
 * displays, status line, started activities and written files. Preferences are changed in a real
 * CalcPreferences activity whose result is handed back to the calculator, file picks are answered
 * with a result intent, and kept state is checked across recreate, relaunch and intent extras.
 */
package org.cyletor.rpncalcprofessional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;
import java.nio.file.Files;

import org.cyletor.rpncommon.CalcPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Preferences, About, Help, copy and paste, program files and kept state. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /**
   * Where the app writes program files, autosave.rpn included.
   */
  static File dataDir() {
    return new File(Environment.getExternalStorageDirectory(), "org/example/RpnCalc");
  }

  /**
   * Joining drops any trailing newline from the comparison.
   */
  static String lines(File file) throws Exception {
    return String.join("\n", Files.readAllLines(file.toPath()));
  }

  /** Opens Preferences, changes one setting there and returns to the calculator. */
  static void setPreference(Calc c, String key, Object value) {
    // Menu 5 must start CalcPreferences for a result; built from that intent, it shows 5 settings.
    c.menu(5);
    Intent intent = shadowOf(c.activity).getNextStartedActivityForResult().intent;
    assertEquals(CalcPreferences.class.getName(), intent.getComponent().getClassName());
    CalcPreferences prefs =
        Robolectric.buildActivity(CalcPreferences.class, intent).setup().get();
    PreferenceScreen screen = prefs.getPreferenceScreen();
    assertEquals(5, screen.getPreferenceCount());
    if (value instanceof Boolean)
      ((CheckBoxPreference) screen.findPreference(key)).setChecked((Boolean) value);
    else
      ((ListPreference) screen.findPreference(key)).setValue((String) value);
    // The change reaches the calculator through this result.
    prefs.finish();
    shadowOf(c.activity).receiveResult(intent, Activity.RESULT_OK, null);
  }

  @Test
  public void preferences() {
    Calc c = new Calc();
    // "dc" swaps the separators, so 1,234.50 becomes 1.234,50.
    setPreference(c, "commas", "dc");
    c.enter("1234.5");
    assertEquals("1.234,50", c.x());
    setPreference(c, "stacksize", "4");
    // With 4 levels, 1 to 4 and a typed 5 fill the stack, and one roll down moves 5 from X to T.
    c.enter("1").enter("2").enter("3").enter("4").type("5").press(33);
    assertEquals("T: 5,00", c.text(R.id.TDisplay));
    setPreference(c, "orientation", "0");
    assertEquals(0, c.activity.getRequestedOrientation());
    // The keyclick setting lands in the saved instance state.
    setPreference(c, "keyclick", true);
    Bundle state = new Bundle();
    c.controller.saveInstanceState(state);
    assertTrue(state.getBoolean("keyclick"));
    // A style change finishes the activity and starts it again with DarkTheme.
    setPreference(c, "style", "1");
    assertTrue(c.activity.isFinishing());
    Intent restart = shadowOf(c.activity).getNextStartedActivity();
    Activity dark = Robolectric.buildActivity(RpnCalcProfessional.class, restart).setup().get();
    assertEquals(R.style.DarkTheme, (int) shadowOf(dark).callGetThemeResId());
  }

  @Test
  public void about() {
    Calc c = new Calc().menu(0);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(c.string(R.string.aboutWelcome), shadowOf(d).getTitle().toString());
    assertTrue(shadowOf(d).getMessage().toString().contains("1.0"));
  }

  @Test
  public void help() {
    Calc c = new Calc();
    int[][] topics = {{R.id.helpRpn, R.string.helpRpn}, {R.id.helpBasic, org.cyletor.rpncommon.R.string.helpBasic},
      {R.id.helpScientific, R.string.helpScientific},
      {R.id.helpFinancial, R.string.helpFinancial}};
    // Menu 4 opens the Topic list each time; a topic button opens an alert with that topic's text.
    for (int[] topic : topics) {
      c.menu(4);
      Dialog d = ShadowDialog.getLatestDialog();
      assertEquals(c.string(R.string.Topic), shadowOf(d).getTitle().toString());
      d.findViewById(topic[0]).performClick();
      assertEquals(c.string(topic[1]),
          shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
  }

  /**
   * Delivers a context menu choice straight to the activity, with no long press.
   */
  static void contextItem(Calc c, int id) {
    c.activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id));
  }

  @Test
  public void copyAndPaste() {
    Calc c = new Calc();
    ClipboardManager clip =
        (ClipboardManager) c.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    c.enter("1234.5");
    // 6 copies the full value and 7 the shown text; 8 pastes as a new X, lifting 1,234.50 into Y,
    // and text that is no number leaves the stack unchanged.
    contextItem(c, 6);
    assertEquals("1234.5", clip.getText().toString());
    contextItem(c, 7);
    assertEquals("1,234.50", clip.getText().toString());
    clip.setText("2.5");
    contextItem(c, 8);
    assertEquals("2.50", c.x());
    assertEquals("Y: 1,234.50", c.y());
    clip.setText("two");
    contextItem(c, 8);
    assertEquals("2.50", c.x());
    assertEquals("Y: 1,234.50", c.y());
  }

  /** Answers the file manager's pick with |file|. */
  static void pick(Calc c, int menu, File file) {
    // The menu must ask for PICK_FILE for a result; the reply carries the file as a file URI.
    c.menu(menu);
    Intent pick = shadowOf(c.activity).getNextStartedActivityForResult().intent;
    assertEquals("org.openintents.action.PICK_FILE", pick.getAction());
    shadowOf(c.activity).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(file)));
  }

  @Test
  public void programFiles() throws Exception {
    Calc c = new Calc();
    BusinessTest.program(c, 2, 65);
    // Pausing writes the program one line per step, and the next launch reads it back, so running
    // 4 gives 8.
    c.controller.pause();
    assertEquals("01 2\n02 x", lines(new File(dataDir(), "autosave.rpn")));
    c.controller.stop().destroy();
    c = new Calc();
    c.type("4").press(400).idle();
    assertEquals("8.00", c.x());
    File prog = new File(dataDir(), "prog");
    // Saving as prog adds the .rpn extension; menu 11 then saves to that file again without a
    // pick.
    pick(c, 12, prog);
    assertEquals("01 2\n02 x", lines(new File(dataDir(), "prog.rpn")));
    c.press(401, 403, 85, 81, 401);    // line 2 becomes +, line 3 CLEAR
    c.menu(11);
    assertNull(shadowOf(c.activity).getNextStartedActivityForResult());
    assertEquals("01 2\n02 +\n03 CLR", lines(new File(dataDir(), "prog.rpn")));
    pick(c, 10, new File(dataDir(), "prog.rpn"));
    assertTrue(BusinessTest.table(c, 243).contains("03 - CLR"));
    File load = new File(dataDir(), "load.rpn");
    // A line naming no known key stops the load with the syntax message.
    Files.write(load.toPath(), "01 3\n02 NOSUCHKEY\n".getBytes());
    pick(c, 10, load);
    assertEquals(c.string(R.string.syntax), c.status());
    // With unresolvable intents refused, menu 10 finds no file manager and shows noFileChooser.
    shadowOf(c.activity.getApplication()).checkActivities(true);
    c.menu(10);
    assertEquals(c.string(R.string.noFileChooser),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void keptState() {
    Calc c = new Calc();
    c.enter("1").enter("2").enter("3").type("4").press(31, 2);
    BusinessTest.program(c, 2, 65);
    // recreate keeps the stack, R2 and the program, and so does a full destroy and new launch.
    c = new Calc(c.controller.recreate());
    assertEquals("4.00", c.x());
    assertEquals("T: 1.00", c.text(R.id.TDisplay));
    c.press(32, 2);
    assertEquals("4.00", c.x());
    assertTrue(BusinessTest.table(c, 243).contains("02 - x"));
    c.controller.pause().stop().destroy();
    c = new Calc();
    assertEquals("4.00", c.x());
    assertEquals("Z: 3.00", c.text(R.id.ZDisplay));
    c.press(81, 32, 2);
    assertEquals("4.00", c.x());
    // Extras X, Y and Z seed the stack; typing 5 lifts 7 into Y, and BACK returns RESULT_OK with X
    // 5 and Y 7.
    Intent start = new Intent().putExtra("X", 7.0).putExtra("Y", 8.0).putExtra("Z", 9.0);
    c = new Calc(Robolectric.buildActivity(RpnCalcProfessional.class, start).setup());
    assertEquals("7.00", c.x());
    assertEquals("Y: 8.00", c.y());
    assertEquals("Z: 9.00", c.text(R.id.ZDisplay));
    c.type("5");
    KeypadTest.key(c, KeyEvent.KEYCODE_BACK);
    assertEquals(Activity.RESULT_OK, shadowOf(c.activity).getResultCode());
    Intent result = shadowOf(c.activity).getResultIntent();
    assertEquals(5.0, result.getDoubleExtra("X", 0), 0);
    assertEquals(7.0, result.getDoubleExtra("Y", 0), 0);
  }
}
