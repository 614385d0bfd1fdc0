package org.cyletor.rpncommon;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.Button;

/**
* A sub-class of Button which implements multiple modes (HEX, OCT, etc),
* and provides feedback.
**/
public class CalcButton extends Button {
  RpnCalc calc;
  public int function, shifted, gshifted, hexfunction, hexshifted;
  CharSequence hexlabel;	// label in HEX mode

  CharSequence label;		// my label

  public CalcButton next;

  // Pointer to the next hex button that uses a different label.
  public CalcButton next_hex;


  public CalcButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The context must be the RpnCalc activity; inflating this view under any other context fails
    // here with a ClassCastException.
    calc = (RpnCalc)context;
    
    hexlabel = null;

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalcButton);
    // Each code defaults to -1 when the layout leaves its attribute out.
    function = a.getInt(R.styleable.CalcButton_function, -1);
    shifted = a.getInt(R.styleable.CalcButton_shifted, -1);
    gshifted = a.getInt(R.styleable.CalcButton_gshifted, -1);
    hexfunction = a.getInt(R.styleable.CalcButton_hexfunction, -1);
    hexshifted = a.getInt(R.styleable.CalcButton_hexshifted, -1);
    label = getText();
    hexlabel = a.getText(R.styleable.CalcButton_hexlabel);
    a.recycle();
    // Only buttons that have a hex label are registered with calc.addHex.
    if (hexlabel != null)
      calc.addHex(this);

    // On API level 15 and up, replace the color spans in the label
    // with spans using gColor.
    if (Integer.valueOf(Build.VERSION.SDK) >= 15){
      CharSequence newlabel = fixSpanColor(label,
	context.getResources().getColor(R.color.gColor));
      // fixSpanColor hands back the same object when there is nothing to recolor, so this identity
      // check skips a needless setText.
      if (newlabel != label){
	label = newlabel;
	setText(newlabel);
      }
    }
  }

  /**
   * Button clicked
   **/
  @Override
  public boolean performClick(){
    playSoundEffect(SoundEffectConstants.CLICK);
    calc.ButtonPress(this);
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event){
    // Vibrates only on ACTION_DOWN and only when keyclick is on, even if haptics are off
    // system-wide.
    if (calc.keyclick && event.getAction() == MotionEvent.ACTION_DOWN)
      performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
	HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    return super.onTouchEvent(event);
  }

  /**
   * Switch between the hex label and the normal label.
   **/
  public void HexMode(boolean on){
    if (hexlabel != null)
      setText(on ? hexlabel : label);
  }

  /** Check for and fix color spans in the strings. **/
  public static CharSequence fixSpanColor(CharSequence s, int gcolor){
    // Null and plain unstyled text are returned unchanged.
    if (s == null || ! (s instanceof Spanned))
      return s;
    SpannableString span = new SpannableString(s);
    ForegroundColorSpan[] spans =
      span.getSpans(0, span.length(), ForegroundColorSpan.class);
    if (spans.length == 0)
      return s;		// Nothing to fix!
    
    for (ForegroundColorSpan fgs : spans){
      ForegroundColorSpan newfgs = new ForegroundColorSpan(gcolor);
      // The new span keeps the old span's start, end and flags, so only the color changes.
      span.setSpan(newfgs, span.getSpanStart(fgs), span.getSpanEnd(fgs),
	span.getSpanFlags(fgs));
      span.removeSpan(fgs);
    }
    return span;
  }

}
