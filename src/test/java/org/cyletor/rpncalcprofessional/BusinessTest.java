/*
 * Drives the financial keypad, the one a fresh launch shows, through Calc by pressing key codes
 * and reading the displays and status line as text. Registers filled by store() persist within a
 * test, so many assertions rest on values set several steps earlier. program() and table() are
 * shared with ScreensTest.
 */
package org.cyletor.rpncalcprofessional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The business keypad: financial functions, programs and tables. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
  /**
   * Codes the default keypad must offer in a plain, f or g slot.
   */
  static final int[] BUSINESS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 83, 41, 43, 44, 45, 85, 75, 65, 55,
    42, 33, 31, 32, 81, 181, 71, 72, 21, 22, 23, 24, 25, 26, 126, 124, 125, 51, 151, 141, 142,
    143, 172, 173, 174, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215,
    217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 231, 232, 233, 235, 240, 241,
    242, 243, 400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 412, 413, 414, 415, 416, 417,
    418, 419, 420, 421};

  /** Stores values in financial registers: types each value and presses its key. */
  static Calc store(Calc c, Object... valuesAndKeys) {
    for (int i = 0; i < valuesAndKeys.length; i += 2)
      c.type((String) valuesAndKeys[i]).press((Integer) valuesAndKeys[i + 1]);
    return c;
  }

  @Test
  public void businessReachesItsCodes() {
    KeypadTest.assertReaches(new Calc(), BUSINESS);
  }

  @Test
  public void timeValueOfMoney() {
    Calc c = new Calc();
    store(c, "2", 201);
    assertEquals("n = 2.00", c.status());
    store(c, "10", 203);
    assertEquals("i = 10.00", c.status());
    store(c, "-1000", 205);
    assertEquals("PV = -1,000.00", c.status());
    store(c, "0", 207);
    assertEquals("PMT = 0.00", c.status());
    // With n = 2, i = 10, PV = -1000 and PMT = 0, FV = 1000 × 1.1² = 1210; each later line stores
    // FV = 1210 again, and solving PV, i or n recovers -1000, 10 or 2.
    c.press(209);
    assertEquals("1,210.00", c.x());
    assertEquals("FV = 1,210.00", c.status());
    store(c, "1210", 209).press(205);
    assertEquals("-1,000.00", c.x());
    store(c, "1210", 209).press(203);
    assertEquals("10.00", c.x());
    store(c, "1210", 209).press(201);
    assertEquals("2.00", c.x());
    store(c, "10", 201, "1000", 205, "-200", 207, "-1000", 209).press(203);
    assertEquals("20.00", c.x());
    // PMT = -1000 × 0.01 / (1 - 1.01⁻¹²) ≈ -88.85; with BEG set each payment comes a period
    // earlier, so it divides by 1.01 to -87.97.
    store(c, "12", 201, "1", 203, "1000", 205, "0", 209).press(207);
    assertEquals("-88.85", c.x());
    c.press(228);
    assertTrue(c.status().contains("BEG"));
    c.press(207);
    assertEquals("-87.97", c.x());
    c.press(229);
    c.press(31, 44);
    assertTrue(c.status().endsWith("C"));
    // 202 multiplies by 12 before storing n and 204 divides by 12 before storing i; after 222, PV
    // recalls as 0 where it gave 1000 before.
    store(c, "2", 202);
    assertEquals("n = 24.00", c.status());
    store(c, "12", 204);
    assertEquals("i = 1.00", c.status());
    c.press(32, 201);
    assertEquals("24.00", c.x());
    c.press(32, 205);
    assertEquals("1,000.00", c.x());
    c.press(222, 32, 205);
    assertEquals("0.00", c.x());
    store(c, "10", 203, "1000", 205, "0", 207, "1000", 209).press(201);
    assertEquals(c.string(R.string.nNotSolvable), c.status());
  }

  @Test
  public void cashFlows() {
    Calc c = new Calc();
    // 600/(1+r) + 600/(1+r)² = 1000 at r ≈ 13.07%; at 10% the NPV is 545.45 + 495.87 - 1000 =
    // 41.32.
    store(c, "-1000", 213, "600", 214, "600", 214);
    c.press(210);
    assertEquals("13.07", c.x());
    store(c, "10", 203).press(206);
    assertEquals("41.32", c.x());
    // 213 restarts the flow list and 215 gives the last flow a count of 2, so the same IRR comes
    // back; flows with no sign change report IRRRange.
    store(c, "-1000", 213, "600", 214, "2", 215).press(210);
    assertEquals("13.07", c.x());
    store(c, "1000", 213, "600", 214).press(210);
    assertEquals(c.string(R.string.IRRRange), c.status());
  }

  @Test
  public void amortizationInterestDepreciation() {
    Calc c = new Calc();
    store(c, "1", 203, "1000", 205, "-100", 207);
    // Interest over 2 periods is 10 + 9.10 = 19.10 and principal 180.90, after which n reads 2 and
    // PV the balance 819.10.
    c.type("2").press(211);
    assertEquals("-19.10", c.x());
    assertEquals("Y: -180.90", c.y());
    c.press(32, 201);
    assertEquals("2.00", c.x());
    c.press(32, 205);
    assertEquals("819.10", c.x());
    // Simple interest on 1000 at 12% for 60 days: × 60/360 gives 20 in X and × 60/365 gives 19.73
    // in Z.
    store(c, "60", 201, "12", 203, "1000", 205).press(212);
    assertEquals("-20.00", c.x());
    assertEquals("Z: -19.73", c.text(R.id.ZDisplay));
    // Cost is the PV of 1000 left from above, salvage 100, life 5: straight line gives 180 in year
    // 2 with 540 left, 218 gives 900 × 5/15 = 300 with 600 left, and 219 at 200% gives 1000 × 2/5
    // = 400.
    store(c, "5", 201, "100", 209);
    c.type("2").press(217);
    assertEquals("180.00", c.x());
    assertEquals("Y: 540.00", c.y());
    c.type("1").press(218);
    assertEquals("300.00", c.x());
    assertEquals("Y: 600.00", c.y());
    store(c, "200", 203).type("1").press(219);
    assertEquals("400.00", c.x());
    store(c, "0", 201).type("1").press(218);
    assertEquals(c.string(R.string.Nle0), c.status());
    // 50 is 25% of 200; 208 rounds 1.23456 to the shown 1.23, so × 100 is exactly 123.
    c.enter("200").type("50").press(224);
    assertEquals("25.00", c.x());
    c.type("1.23456").press(208).type("100").press(65);
    assertEquals("123.00", c.x());
  }

  @Test
  public void statisticsEstimates() {
    Calc c = new Calc();
    // Weights go in X and values in Y: (10 × 1 + 20 × 3) / 4 = 17.5; 181 then clears that data,
    // and the points on y = 2x estimate y 6 at x 3 and x 4 at y 8.
    c.enter("10").type("1").press(26);
    c.enter("20").type("3").press(26, 225);
    assertEquals("17.50", c.x());
    c.press(181);
    c.enter("2").type("1").press(26);
    c.enter("4").type("2").press(26);
    c.type("3").press(227);
    assertEquals("6.00", c.x());
    assertEquals("Y: 1.00", c.y());
    c.type("8").press(226);
    assertEquals("4.00", c.x());
  }

  @Test
  public void datesAndBonds() {
    Calc c = new Calc();
    // 7 days after 25 Dec 2026 is 1 Jan 2027; 1 Jan to 1 Mar 2026 is 59 actual days and 60 on a
    // 30/360 count.
    c.enter("12.252026").type("7").press(223);
    assertEquals("01,01,2027 5", c.x());
    c.enter("1.012026").type("3.012026").press(221);
    assertEquals("59.00", c.x());
    assertEquals("Y: 60.00", c.y());
    c.press(220);
    assertTrue(c.status().contains("D.MY"));
    c.enter("25.122026").type("7").press(223);
    assertEquals("01,01,2027 5", c.x());
    c.press(233);
    c.enter("13.012026").type("1").press(223);
    assertEquals(c.string(R.string.dateFormat), c.status());
    // A coupon equal to the 6% yield prices the bond at par, 100, and 232 gives back the 6.
    store(c, "6", 203, "6", 207);
    c.enter("1.012026").type("1.012036").press(231);
    assertEquals("100.00", c.x());
    c.enter("1.012026").type("1.012036").press(232);
    assertEquals("6.00", c.x());
  }

  /** Enters a program in P/R: each code a key press, as press() gives it. */
  static Calc program(Calc c, int... codes) {
    return c.press(401).press(codes).press(401);
  }

  @Test
  public void programEntryAndRun() {
    Calc c = new Calc();
    c.press(401);
    assertEquals("00 -", c.x());
    c.press(2, 65);
    assertEquals("02 - x", c.x());
    c.press(404);
    assertEquals("01 - 2", c.x());
    c.press(403);
    assertEquals("02 - x", c.x());
    c.press(401, 408);
    assertEquals(c.activity.getString(R.string.memreport, 2, 8), c.status());
    c.type("5").press(400).idle();
    assertEquals("10.00", c.x());
    c.press(403);
    assertEquals("01 - 2", c.status());
    assertEquals("2", c.x());
  }

  @Test
  public void gotoAndTests() {
    Calc c = new Calc();
    // Counts X down to 0: 1 - x=0 GTO 00 GTO 01
    program(c, 1, 75, 407, 405, 0, 0, 405, 0, 1);
    c.type("3").press(400).idle();
    assertEquals("0.00", c.x());
    assertEquals("Y: 0.00", c.y());
    // 409 entered in program mode clears the old program first, as pressing 401 and 409 later
    // reports.
    program(c, 409, 0, 55, 5);         // an error value in X ends the run
    c.type("1").press(400).idle();
    assertEquals("Error", c.x());
    c.press(401, 409);
    assertEquals(c.string(R.string.programcleared), c.status());
    c.press(401, 408);
    assertEquals(c.activity.getString(R.string.memreport, 0, 8), c.status());
  }

  @Test
  public void pauseAndInterrupt() {
    Calc c = new Calc();
    program(c, 402, 5);
    // 402 delays the next line, so X stays 0 until a second of looper time passes; pressing a key
    // while the GTO 01 program runs stops it.
    c.press(400).idle();
    assertEquals("0.00", c.x());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("5", c.x());
    program(c, 405, 0, 1);
    c.press(400);
    shadowOf(Looper.getMainLooper()).runOneTask();
    c.press(9).idle();
    assertEquals(c.string(R.string.interrupted), c.status());
  }

  /**
   * Returns the dialog's text and dismisses it with a touch outside its window, so the next call
   * finds a new dialog.
   */
  static String table(Calc c, int code) {
    c.press(code);
    Dialog d = ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    String text = ((TextView) d.findViewById(R.id.infoView)).getText().toString();
    d.getWindow().getDecorView().dispatchTouchEvent(
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -50, -50, 0));
    assertFalse(d.isShowing());
    return text;
  }

  @Test
  public void tables() {
    Calc c = new Calc();
    c.type("5").press(31, 1);
    assertTrue(table(c, 240).contains("R1: 5.00"));
    store(c, "3", 201, "1", 203, "1000", 205, "-340", 207);
    assertTrue(table(c, 241).contains("total interest: 20.07"));
    store(c, "-1000", 213, "600", 214, "600", 214, "10", 203);
    assertTrue(table(c, 242).contains("41.32"));
    store(c, "1", 201, "0", 203, "999999999999", 205, "-999999999999", 207);
    assertTrue(table(c, 241).contains(" 1.00E12 "));
    program(c, 2, 65);
    assertTrue(table(c, 243).contains("02 - x"));
  }
}
