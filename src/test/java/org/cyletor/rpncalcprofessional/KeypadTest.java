/*
 * Chooses the scientific or basic keypad from the options menu and presses key codes through Calc,
 * reading displays and status line as text. Reachability tests gather every code on the visible
 * buttons; the rest trace arithmetic, stack moves, display formats, registers, statistics and
 * bases, each assertion resting on state left by earlier presses. key() sends hardware key events
 * to the activity and is reused by ScreensTest.
 */
package org.cyletor.rpncalcprofessional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.cyletor.rpncommon.CalcButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scientific and basic keypads. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
  /**
   * Codes the scientific keypad must offer in a plain, f or g slot; its hex slots are checked
   * separately.
   */
  static final int[] MAIN = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 83, 41, 43, 44, 45, 85, 75, 65, 55, 71,
    72, 21, 22, 23, 24, 25, 26, 31, 32, 33, 34, 35, 36, 42, 51, 81, 121, 122, 123, 124, 125, 126,
    131, 132, 133, 134, 135, 136, 137, 138, 139, 141, 142, 143, 144, 145, 151, 152, 153, 154, 155,
    161, 162, 163, 164, 165, 172, 173, 174, 175, 181, 182, 183, 184, 185};
  static final int[] BASIC = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 83, 41, 43, 44, 45, 85, 75, 65, 55,
    42, 33, 31, 32, 81, 181, 71, 72, 21, 121, 25, 24, 124, 125, 141, 90, 91, 92, 93, 94, 95, 96,
    97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109};

  static Set<Integer> codes(Calc c) {
    Set<Integer> codes = new HashSet<>();
    for (CalcButton b : c.buttons()) {
      codes.add(b.function);
      codes.add(b.shifted);
      codes.add(b.gshifted);
    }
    return codes;
  }

  static void assertReaches(Calc c, int[] want) {
    Set<Integer> codes = codes(c);
    for (int code : want)
      assertTrue("reaches " + code, codes.contains(code));
  }

  @Test
  public void layoutsReachTheirCodes() {
    Calc c = new Calc().menu(2);
    assertReaches(c, MAIN);
    // Hex slots must hold the digits A to F as 10 to 15 and, shifted, 191 to 196, each digit code
    // plus 181.
    Set<Integer> hex = new HashSet<>();
    for (CalcButton b : c.buttons()) {
      hex.add(b.hexfunction);
      hex.add(b.hexshifted);
    }
    for (int code = 10; code <= 15; code++)
      assertTrue(hex.contains(code) && hex.contains(code + 181));
    assertReaches(c.menu(1), BASIC);
  }

  @Test
  public void entryAndStack() {
    Calc c = new Calc().menu(2);
    c.enter("12").type("3").press(75);
    assertEquals("9.00", c.x());
    c.type("1").press(44).type("3");
    assertEquals("1. E3", c.x());
    c.press(41);
    assertEquals("1,000.00", c.x());
    c.type("2.5").press(43);
    assertEquals("-2.5", c.x());
    // During entry 45 drops the last digit, leaving -2 to add to 1000; with no entry under way it
    // clears X.
    c.press(45);
    assertEquals("-2.", c.x());
    c.press(85);                       // 1000 + -2
    assertEquals("998.00", c.x());
    c.press(45);                       // CLx
    assertEquals("0.00", c.x());
    c.enter("6").type("3").press(55, 42);
    assertEquals("2.00", c.y().replace("Y: ", ""));
    c.press(65, 141);                  // 9 * 2, then LSTx
    assertEquals("9.00", c.x());
    c.press(33);                       // R↓
    assertEquals("18.00", c.x());
    c.press(81);
    assertEquals("0.00", c.x());
    assertEquals("Y: 0.00", c.y());
    // 181 clears the registers between STO 1 and RCL 1, so 0 comes back though 4 was stored.
    c.type("4").press(31, 1, 181, 32, 1);
    assertEquals("0.00", c.x());
    c.enter("1").type("0").press(55);
    assertEquals(c.string(R.string.Error), c.x());
  }

  /** For each case {y or null, x, code, shown}: enters y, types x, presses the code's keys. */
  static void assertShown(Calc c, String[][] cases) {
    // A null y skips ENTER, so the key acts on x and whatever the stack already holds.
    for (String[] k : cases) {
      if (k[0] != null)
        c.enter(k[0]);
      c.type(k[1]).press(Integer.parseInt(k[2]));
      assertEquals(String.join(" ", k), k[3], c.x());
    }
  }

  @Test
  public void scientificFunctions() {
    Calc c = new Calc().menu(2);
    // For example 0.5 with 161 gives Γ(1.5) ≈ 0.89, 1.5 with 154 gives 1.30 and 1.303 back gives
    // 1.51, 50 then 60 with 125 is a 20% change, and 5 and 2 give 20 permutations and 10
    // combinations.
    assertShown(c, new String[][] {
      {null, "16", "21", "4.00"}, {null, "3", "121", "9.00"}, {null, "1", "22", "2.72"},
      {null, "1", "23", "0.00"}, {null, "2", "122", "100.00"}, {null, "1000", "123", "3.00"},
      {null, "4", "25", "0.25"}, {null, "-2.7", "51", "-2.00"}, {null, "2.75", "151", "0.75"},
      {null, "5", "161", "120.00"}, {null, "0.5", "161", "0.89"}, {null, "180", "164", "3.14"},
      {null, "1.5", "154", "1.30"}, {null, "1.303", "155", "1.51"},
      {"2", "10", "24", "1,024.00"}, {"200", "15", "124", "30.00"}, {"50", "60", "125", "20.00"},
      {"5", "2", "162", "20.00"}, {"5", "2", "163", "10.00"}, {"7", "3", "175", "1.00"},
    });
    // π with 165 gives 180; y 4 and x 3 with 152 give length 5 and angle atan(4/3) ≈ 53.13 in Y,
    // and 153 returns 3.
    c.press(132, 165);
    assertEquals("180.00", c.x());
    c.enter("4").type("3").press(152);
    assertEquals("5.00", c.x());
    assertEquals("Y: 53.13", c.y());
    c.press(153);
    assertEquals("3.00", c.x());
    c.type("101").press(161);
    assertEquals(c.string(R.string.XTooLarge), c.status());
  }

  @Test
  public void trigonometry() {
    Calc c = new Calc().menu(2);
    assertShown(c, new String[][] {
      {null, "30", "34", "0.50"}, {null, "60", "35", "0.50"}, {null, "45", "36", "1.00"},
      {null, "1", "134", "90.00"}, {null, "0", "135", "90.00"}, {null, "1", "136", "45.00"},
    });
    // 0.5236 radians is about 30 degrees, so its sine shows 0.50; 100 grads is a right angle, and
    // 137, 138 and 139 set each mode without cycling.
    c.press(133);                      // DRG: DEG to RAD
    assertTrue(c.status().contains("RAD"));
    c.type("0.5236").press(34);
    assertEquals("0.50", c.x());
    c.type("1").press(134);
    assertEquals("1.57", c.x());
    c.press(133);                      // RAD to GRAD
    assertTrue(c.status().contains("GRAD"));
    c.type("100").press(34);
    assertEquals("1.00", c.x());
    c.press(133);                      // GRAD to DEG
    assertEquals("", c.status());
    c.press(138);
    assertTrue(c.status().contains("RAD"));
    c.press(139);
    assertTrue(c.status().contains("GRAD"));
    c.press(137);
    c.type("90").press(34);
    assertEquals("1.00", c.x());
  }

  @Test
  public void displayFormats() {
    Calc c = new Calc().menu(2);
    // ENG keeps the exponent a multiple of 3, so 12345 with one digit shows 12.3 E3, while SCI 2
    // shows 1234.5 as 1.23 E3.
    c.press(132, 142, 4);
    assertEquals("3.1416", c.x());
    c.enter("1234.5").press(143, 2);
    assertEquals("1.23 E3", c.x());
    c.press(144, 1);
    assertEquals("1.2 E3", c.x());
    c.type("12345").press(144, 1);
    assertEquals("12.3 E3", c.x());
    c.press(142, 83);                  // FIX . gives SCI 5
    assertEquals("1.23450 E4", c.x());
    c.press(131);
    assertEquals("12345.0", c.x());
    assertEquals(c.string(R.string.showAll), c.status());
    c.type("999.999").press(144, 2);   // a mantissa rounding up takes the next power
    assertEquals("1.00 E3", c.x());
    c.type("9.999").press(143, 2);
    assertEquals("1.00 E1", c.x());
    c.menu(1).type("3.14159").press(93);          // basic: f 3
    assertEquals("3.142", c.x());
    c.press(101);                      // basic: g 1
    assertEquals("3.1 E0", c.x());
  }

  @Test
  public void registers() {
    Calc c = new Calc().menu(2);
    // An operator between 31 and the register applies X to it: 5 + 2 = 7, 7 - 1 = 6, 6 × 3 = 18,
    // 18 ÷ 9 = 2.
    c.type("5").press(31, 1);
    assertEquals("R1 = 5.00", c.status());
    c.type("2").press(31, 85, 1);
    assertEquals("R1 = 7.00", c.status());
    c.type("1").press(31, 75, 1);
    assertEquals("R1 = 6.00", c.status());
    c.type("3").press(31, 65, 1);
    assertEquals("R1 = 18.00", c.status());
    c.type("9").press(31, 55, 1);
    assertEquals("R1 = 2.00", c.status());
    c.type("8").press(31, 83, 3);
    assertEquals("R13 = 8.00", c.status());
    // 81 clears only the stack, so R1 still recalls 2, which the next recall lifts into Y.
    c.press(81, 32, 1);
    assertEquals("2.00", c.x());
    c.press(32, 83, 3);
    assertEquals("8.00", c.x());
    assertEquals("Y: 2.00", c.y());
  }

  @Test
  public void statistics() {
    Calc c = new Calc().menu(2);
    c.enter("2").type("1").press(26);
    assertEquals("n = 1", c.status());
    c.press(173);
    assertEquals(c.string(R.string.Nlt2), c.status());
    c.enter("4").type("2").press(26);
    c.enter("9").type("9").press(26);
    // 126 removes the (9, 9) point again, leaving (1, 2) and (2, 4): mean x 1.5, mean y 3,
    // deviation of x √0.5 ≈ 0.71, and 174 gives 2.00 and 0.00 for the line y = 2x.
    c.enter("9").type("9").press(126);
    assertEquals("n = 2", c.status());
    c.press(172);
    assertEquals("1.50", c.x());
    assertEquals("Y: 3.00", c.y());
    c.press(173);
    assertEquals("0.71", c.x());
    c.press(174);
    assertEquals("2.00", c.x());
    assertEquals("Y: 0.00", c.y());
    // RCL 26 and a digit reads a sum: 1 is n, 2 is Σx = 3 with Σy = 6 in Y, and 4 is Σxy = 1×2 +
    // 2×4 = 10.
    c.press(32, 26, 1);
    assertEquals("2.00", c.x());
    c.press(32, 26, 2);
    assertEquals("3.00", c.x());
    assertEquals("Y: 6.00", c.y());
    c.press(32, 26, 4);
    assertEquals("10.00", c.x());
    c.press(145);
    assertEquals(c.string(R.string.statsCleared), c.status());
    c.press(172);
    assertEquals(c.string(R.string.Nlt1), c.status());
  }

  @Test
  public void numberBases() {
    Calc c = new Calc().menu(2);
    CalcButton a = c.button(3, 10);
    TextView and = (TextView) c.activity.findViewById(R.id.lr11);
    String plain = a.getText().toString();
    c.type("255").press(185);
    assertEquals("FF", c.x());
    assertTrue(c.status().contains("HEX"));
    assertEquals("A", a.getText().toString());
    assertEquals("AND", and.getText().toString());
    // 1100 AND 1010 = 1000 = 8, 8 OR B = B, B XOR F = 4, NOT 4 in 32 bits is FFFFFFFB, 1 shifted
    // left 4 is 10 hex and 10 hex shifted right 2 is 4.
    c.pressHex(12).press(41).pressHex(10, 191);
    assertEquals("8", c.x());
    c.pressHex(11, 192);               // 8 OR B
    assertEquals("B", c.x());
    c.pressHex(15, 193);               // B XOR F
    assertEquals("4", c.x());
    c.pressHex(194);
    assertEquals("FFFFFFFB", c.x());
    c.type("1").press(41).type("4").pressHex(195);
    assertEquals("10", c.x());
    c.type("2").pressHex(196);
    assertEquals("4", c.x());
    // 4 reads the same in base 8; 10 typed there is 8, which 182 shows as 1000 and 184 as 8.00.
    c.press(183);
    assertEquals("4", c.x());
    c.type("10");
    assertEquals("10", c.x());
    c.press(41, 182);
    assertEquals("1000", c.x());
    c.press(184);
    assertEquals("8.00", c.x());
    assertEquals(plain, a.getText().toString());
    assertEquals(c.string(R.string.lr11), and.getText().toString());
  }

  @Test
  public void switchingKeypads() {
    Calc c = new Calc();
    // A fresh launch shows the financial keypad; the basic one chosen by menu 1 is kept across
    // destroy and relaunch, and menu 3 replaces it again.
    assertNotNull(c.button(0, 201));
    c.menu(1);
    assertNotNull(c.button(1, 90));
    c.controller.pause().stop().destroy();
    c = new Calc();
    assertNotNull(c.button(1, 90));
    c.menu(2);
    assertNotNull(c.activity.findViewById(R.id.lr11));
    c.menu(3);
    assertNotNull(c.button(0, 201));
    assertNull(c.button(1, 90));
  }

  /** Types on the hardware keyboard. */
  static void key(Calc c, int... codes) {
    for (int code : codes) {
      c.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      c.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
  }

  @Test
  public void hardwareKeyboard() {
    Calc c = new Calc().menu(2);
    // C changes sign during entry and DEL drops the 5, then -12 + 3 = -9, × 2 = -18, ÷ 4 = -4.5
    // and - 1 = -5.5.
    key(c, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5,
        KeyEvent.KEYCODE_C);
    assertEquals("-12.5", c.x());
    key(c, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_PLUS);
    assertEquals("-9.00", c.x());
    key(c, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_SLASH,
        KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_MINUS);
    assertEquals("-5.50", c.x());
    key(c, KeyEvent.KEYCODE_X);
    assertEquals("Y: -5.50", c.y());
    // A second X swaps back, S 7 stores -5.50 in R7, and R 7 recalls it, lifting the copy in X
    // into Y.
    key(c, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_7);
    assertEquals("R7 = -5.50", c.status());
    key(c, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_7);
    assertEquals("Y: -5.50", c.y());
    key(c, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_2);
    assertEquals("1. E2", c.x());
    key(c, KeyEvent.KEYCODE_F);
    assertEquals("f", c.status());
    key(c, KeyEvent.KEYCODE_G);
    assertEquals("g", c.status());
    // In hex mode the A and F keys type digits.
    key(c, KeyEvent.KEYCODE_G);
    c.press(185);
    key(c, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_F);
    assertEquals("AF", c.x());
  }
}
