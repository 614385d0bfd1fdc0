package org.cyletor.rpncommon;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

/**
* A sub-class of TextView to display stuff.
**/
public class CalcLabel extends TextView {
  RpnCalc calc;
  CharSequence hexlabel;	// label in HEX mode

  CharSequence label;		// my label
  
  // Pointer to the next label that uses a different hex label.
  public CalcLabel next_hex;


  public CalcLabel(Context context, AttributeSet attrs) {
    super(context, attrs);
    calc = (RpnCalc)context;
    
    hexlabel = null;

    // This reuses the CalcButton attribute set but reads only hexlabel.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalcButton);
    hexlabel = a.getText(R.styleable.CalcButton_hexlabel);
    a.recycle();

    // The normal label is saved only when a hex label exists, because HexMode reads it only then.
    if (hexlabel != null){
      label = getText();
      calc.addHexLabel(this);
    }
  }

  /**
   * Switch between the hex label and the normal label.
   **/
  public void HexMode(boolean on){
    if (hexlabel != null)
      setText(on ? hexlabel : label);
  }

}
