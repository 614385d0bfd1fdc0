package org.cyletor.rpncalcprofessional;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.cyletor.rpncommon.CalcButton;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launched app, driven through its keys as a user does. */
class Calc {
  ActivityController<RpnCalcProfessional> controller;
  RpnCalcProfessional activity;

  Calc() {
    this(Robolectric.buildActivity(RpnCalcProfessional.class).setup());
  }

  Calc(ActivityController<RpnCalcProfessional> controller) {
    this.controller = controller;
    activity = controller.get();
  }

  /** Picks a keypad from the options menu (1 basic, 2 scientific, 3 financial). */
  Calc menu(int id) {
    shadowOf(activity).clickMenuItem(id);
    return this;
  }

  List<CalcButton> buttons() {
    List<CalcButton> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), found);
    return found;
  }

  private static void collect(View v, List<CalcButton> found) {
    if (v instanceof CalcButton)
      found.add((CalcButton) v);
    else if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
        collect(((ViewGroup) v).getChildAt(i), found);
  }

  CalcButton button(int slot, int code) {
    for (CalcButton b : buttons()) {
      int[] codes = {b.function, b.shifted, b.gshifted, b.hexfunction, b.hexshifted};
      if (codes[slot] == code)
        return b;
    }
    return null;
  }

  /** Presses the keys that give each code: the plain key, else f or g and the key. */
  Calc press(int... codes) {
    for (int code : codes)
      press(code, 0, 1, 2);
    return this;
  }

  /** In base 2, 8 or 16: presses the key for each digit A-F, or f and the key for AND .. >>. */
  Calc pressHex(int... codes) {
    for (int code : codes)
      press(code, 3, 4, -1);
    return this;
  }

  /** Presses the key whose |plain| slot holds code, else f or g and the key holding it. */
  private void press(int code, int plain, int f, int g) {
    CalcButton b = button(plain, code);
    if (b == null && (b = button(f, code)) != null)
      button(0, 71).performClick();
    else if (b == null && g >= 0 && (b = button(g, code)) != null)
      button(0, 72).performClick();
    if (b == null)
      throw new AssertionError("no key gives " + code);
    b.performClick();
  }

  /** Types a number: digits and '.', then CHS for a leading '-'. */
  Calc type(String number) {
    for (char c : number.replace("-", "").toCharArray())
      press(c == '.' ? 83 : c - '0');
    return number.startsWith("-") ? press(43) : this;
  }

  /** Types a number and presses ENTER. */
  Calc enter(String number) {
    return type(number).press(41);
  }

  Calc idle() {
    shadowOf(Looper.getMainLooper()).idle();
    return this;
  }

  String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  String x() {
    return text(R.id.XDisplay);
  }

  String y() {
    return text(R.id.YDisplay);
  }

  String status() {
    return text(R.id.StatusLine).trim();
  }

  String string(int id) {
    return activity.getString(id);
  }
}
