package org.cyletor.util;

///  A simple number-formatter class.

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class Formatter {

  /// Digit characters used for output.
  private static final char[] digits = {
      '0' , '1' , '2' , '3' , '4' , '5' ,
      '6' , '7' , '8' , '9' };

  /// Values added to round to a given number of decimal places.
  private static final double[] rounding =
    { 0.5,
      0.05,
      0.005,
      0.0005,
      0.00005,
      0.000005,
      0.0000005,
      0.00000005,
      0.000000005,
      0.0000000005,
      0.00000000005,
    };

  public char dp = '.';     // default decimal point character
  public char sep = ',';    // default group separator
  public int sepd = 3;      // digits between separators

  public Formatter() {
  }

  /// Return the number of characters required to represent a long.

  public final int iwid(long n) {
    // Starts at 1 so that zero still takes one column.
    int w = 1;
    if(n < 0)
      n = -n;
    // Strips five digits at a time before single digits, so 123456 takes one big step (w=6, n=1).
    // The sign is not counted.
    while (n >= 100000) {
      n /= 100000;
      w += 5;
    }
    while (n >= 10) {
      n /= 10;
      w += 1;
    }

    return w;
  }


  /// Format the specified long into the character array at position
  /// `s`, occupying exactly `w` characters.

  public final void format(char[] out, int s, int w, long n) {

    // Fills right to left, and digits beyond w are dropped: w=2, n=123 gives "23".
    for (int i=w-1; i>=0; i--) {
      out[s+i] = digits[(int)(n%10)];
      n /= 10;
    }
  }

  /// Format the specified double into the character array at
  /// position `s`, occupying `w` whole digits and `d` decimal digits.
  /// w+d+1 characters are filled.  Values out of range yield 'E' at
  /// the start of the array.

  public final void format(char[] out, int s, int w, int d, double v) {
    long n;

    if(Double.isInfinite(v) || (v > Long.MAX_VALUE) || (v < -Long.MAX_VALUE)) {
      out[0] = 'E';
      return;
    }
    // Adding half a unit in the last place makes the truncation round: d=2, v=1.234 becomes 1.239
    // and prints "1.23". When d is past the end of the table, no rounding is applied.
    if(d < rounding.length)
      v += rounding[d];

    n = (long)v;                      // the whole part
    v -= n;                           // reduce to fraction

    format(out, s, w, n);
    s += w;

    out[s++] = dp;

    // Each pass shifts the next decimal digit into the whole part.
    while (--d >= 0) {
      v *= 10;
      int ii = (int)v;
      out[s++] = digits[ii];
      v -= ii;
    }
  }


  /// Format the specified long n into a new character array of width w,
  /// which may be 0.  The field is space-filled as necessary.

  public char[] format(int w, long n) {
    return formatPad(w, ' ', n);
  }

  /// Format the specified long n into a new character array of width w,
  /// which may be 0.  The field is filled as necessary with the padder
  /// character.

  public char[] formatPad(int w, char padder, long n) {
    int w1;

    // The sign takes a column before the digits of -n.
    boolean neg = n < 0;
    if(neg) n = -n;
    w1 = iwid(n) + (neg ? 1 : 0);
    // The field widens rather than truncating when the number needs more room.
    if(w1 > w)
      w = w1;
    char[] out = new char[w];

    int s=0;
    int n1 = w - w1;
    while(--n1 >= 0) out[s++] = padder;

    if(neg) out[s++] = '-';
    format(out, s, neg ? w1-1 : w1, n);
    return out;
  }


  /// Format the specified double v into a new character array of width w
  /// and d digits to the right of the decimal point, which may be zero.
  /// The field is space-filled as necessary.

  public final char[] format(int w, int d, double v) {
    char[] out;

    // Negative infinity also prints INF, and the field is at least three wide.
    if(Double.isInfinite(v)) {
      if(w<3) w = 3;
      out = new char[w];
      out[0] = 'I';
      out[1] = 'N';
      out[2] = 'F';
      for(int i=3; i< w; i++) out[i] = ' ';
      return out;
    }

    // The sign is written here, so the lower-level formatters only see non-negative values.
    boolean neg = v < 0;
    if(neg) v = -v;
    int sw = neg ? 1 : 0;

    if(v >= 100000000000.0) {
      // Exponential notation
      int e = 0;
      // Normalises to one whole digit: 123456789012 becomes 1.23456789012 with e=11.
      while(v >= 100000) {
        v *= 0.00001;
        e += 5;
      }
      while(v >= 10) {
        v *= 0.1;
        e += 1;
      }
      // A mantissa that rounds up to ten moves to the next power: 9.999 with d=2 gives 1.00E+1.
      if(d < rounding.length && v + rounding[d] >= 10) {
        v *= 0.1;
        e += 1;
      }
      int ew = iwid(e);

      // sign + digit, dp, digits + 'E' + exp digits
      int w2 = sw + 1 + 1 + d + 1 + ew;
      if(w2 > w)
        w = w2;
      out = new char[w];

      int s=0;
      int n1 = w - w2;
      while(--n1 >= 0) out[s++] = ' ';

      if(neg) out[s++] = '-';
      format(out, s, 1, d, v);
      // Skips the mantissa digit, the decimal point and the d decimals.
      s += 1+d+1;
      out[s++] = 'E';
      format(out, s, ew, e);

    } else {
      // Fixed point
      w -= (d+1);
      // width of the whole part after rounding
      int w1 = iwid((long)(d < rounding.length ? v + rounding[d] : v));
      // w1 is measured after rounding, so 9.99 with d=1 gets two whole digits.
      int w2 = w1 + sw;
      if(w2 > w)
        w = w2;

      // w now holds only the whole-part width, so the point and the d decimals are added back.
      out = new char[w+1+d];

      int s=0;
      int n1 = w - w2;
      while(--n1 >= 0) out[s++] = ' ';

      if(neg) out[s++] = '-';
      format(out, s, w1, d, v);
    }
    return out;
  }

}
