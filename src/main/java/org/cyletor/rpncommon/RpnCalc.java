package org.cyletor.rpncommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class RpnCalc extends Activity {
  protected TextView xdisplay, ydisplay, zdisplay, tdisplay;
  protected TextView statusline;
  protected static final int STACKSIZE = 12;
  protected static final String TAG = "RpnCalcPro";

  public static final double M_PI = 3.14159265358979323846;

  // State values for entering numeric expressions.  Not all every
  // state will be used in all modes.
  /**
   * The E_ states must stay in ascending order. rebuildDisplay() and enterdone() test them with
   * >=, e.g. E_EEX implies the decimal part is shown.
   */
  static private final int E_START=0;	// waiting for entry after pressing EEX
  static private final int E_MANT=1;	// entering mantissa integer part
  static private final int E_DECIMAL=2;	// entering mantissa decimal part
  static private final int E_EEX=3;	// entering exponent integer part

  // Function codes
  protected static final int SUM=26;
  protected static final int STO=31;
  protected static final int RCL=32;
  protected static final int ROLL=33;
  protected static final int ENTER=41;
  protected static final int XY=42;
  protected static final int CHS=43;
  protected static final int EEX=44;
  protected static final int DEL=45;
  protected static final int INTG=51;
  protected static final int DIV=55;
  protected static final int MUL=65;
  protected static final int F=71;
  protected static final int G=72;
  protected static final int SUB=75;
  protected static final int DECIMAL_PT=83;
  protected static final int ADD=85;

  // Special pending operations
  protected static final int STOA=110;
  protected static final int STOS=111;
  protected static final int STOM=112;
  protected static final int STOD=113;
  protected static final int RCLSTAT=114;

  protected static final int ABS=127;
  protected static final int PI=132;
  protected static final int DEG=137;
  protected static final int RAD=138;
  protected static final int GRAD=139;

  // Note that the three format codes must be sequential
  protected static final int FIX=142;
  protected static final int SCI=143;
  protected static final int ENG=144;

  protected static final int FRAC=151;
  protected static final int AVG=172;

  // Largest function code handled by ActionKey()
  protected static final int LAST_BASIC=199;

  protected static final int MODE_NORMAL=0;
  protected static final int MODE_PROGRAM=1;
  protected static final int MODE_RUN=2;
  protected int programMode = 0;


  protected static final int MENU_ABOUT=0;
  protected static final int MENU_BASIC=1;
  protected static final int MENU_SCI=2;
  protected static final int MENU_BUS=3;
  protected static final int MENU_HELP=4;
  protected static final int MENU_PREFERENCES=5;
  protected static final int MENU_COPY=6;
  protected static final int MENU_COPY_FORMATTED=7;
  protected static final int MENU_PASTE=8;

  protected static final int DIALOG_ABOUT=0;
  protected static final int DIALOG_HELP=1;

  // What a function key does with a number being entered:
  // 0 = leave it alone, 1 = finish entry and display it,
  // 2 = finish entry without displaying it
  static final byte[] endkeys = new byte[LAST_BASIC+1];
  static {
    endkeys[21] = 2;
    endkeys[22] = 2;
    endkeys[23] = 2;
    endkeys[24] = 2;
    endkeys[25] = 2;
    endkeys[SUM] = 1;
    endkeys[STO] = 1;
    endkeys[RCL] = 2;
    endkeys[ROLL] = 2;
    endkeys[34] = 2;
    endkeys[35] = 2;
    endkeys[36] = 2;
    endkeys[ENTER] = 2;
    endkeys[XY] = 2;
    endkeys[INTG] = 2;
    endkeys[DIV] = 2;
    endkeys[MUL] = 2;
    endkeys[SUB] = 2;
    endkeys[81] = 2;
    endkeys[ADD] = 2;
    for (int i=90; i <= 109; i++)	// direct FIX and SCI formats
      endkeys[i] = 1;

    endkeys[121] = 2;
    endkeys[122] = 2;
    endkeys[123] = 2;
    endkeys[124] = 2;
    endkeys[125] = 2;
    endkeys[126] = 1;
    endkeys[131] = 2;
    endkeys[PI] = 2;
    endkeys[134] = 2;
    endkeys[135] = 2;
    endkeys[136] = 2;
    endkeys[141] = 2;
    endkeys[FIX] = 1;
    endkeys[SCI] = 1;
    endkeys[ENG] = 1;
    endkeys[145] = 1;
    endkeys[FRAC] = 2;
    endkeys[152] = 2;
    endkeys[153] = 2;
    endkeys[154] = 2;
    endkeys[155] = 2;
    endkeys[161] = 2;
    endkeys[162] = 2;
    endkeys[163] = 2;
    endkeys[164] = 2;
    endkeys[165] = 2;
    endkeys[AVG] = 2;
    endkeys[173] = 2;
    endkeys[174] = 2;
    endkeys[175] = 2;
    endkeys[181] = 2;
    endkeys[182] = 1;
    endkeys[183] = 1;
    endkeys[184] = 1;
    endkeys[185] = 1;
    endkeys[191] = 2;
    endkeys[192] = 2;
    endkeys[193] = 2;
    endkeys[194] = 2;
    endkeys[195] = 2;
    endkeys[196] = 2;
  }

  // Display formatting pre-canned values
  static final int[] dmults = {1, 10, 100, 1000, 10000, 100000, 1000000,
			       10000000, 100000000, 1000000000};

  // Characters for number formatting for all bases up to 16
  static final String[] digits = {
      "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"
  };

  protected int layout = 0;
  protected CalcButton first_hex=null;
  protected CalcLabel first_hex_label=null;

  protected ClipboardManager clipboard = null;

  // Invoked when the activity is first created.
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    init(state);
    if (layout == 0)
      layout = R.layout.main;
    setLayout(layout);
    newformat();
  }

  // Does most of the initialization from onCreate().
  protected void init(Bundle state) {
    first_hex = null;		// should only persist in restoreOldConfiguration()
    first_hex_label = null;	// likewise
    clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

    // The retained instance is tried first, then the Bundle, then stored preferences with intent
    // extras X, Y and Z overriding them.
    Object oldConfiguration = getLastNonConfigurationInstance();
    if (oldConfiguration != null)
      restoreOldConfiguration(oldConfiguration);
    else if (state != null)
	restoreInstanceState(state);
    else {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
      if (sp != null)
	recallPreferences(sp);
      Intent intent = getIntent();
      if (intent != null) {
	X = intent.getDoubleExtra("X", X);
	Y = intent.getDoubleExtra("Y", Y);
	Z = intent.getDoubleExtra("Z", Z);
      }
    }
    if (decimals == null)
      decimals = new StringBuilder();
    if (xdisplayText == null)
      xdisplayText = new StringBuilder();
    // The theme is applied here, before setLayout() inflates any views.
    switch (style) {
    case 1:
      setTheme(R.style.DarkTheme);
      break;
    case 2:
      setTheme(R.style.NewTheme);
      break;
    default:
      setTheme(R.style.LightTheme);
      break;
    }
  }

  // Return yourself as the non-configuration object
  @Override
  public Object onRetainNonConfigurationInstance() { return this; }

  // Restore all state from the old configuration
  protected void restoreOldConfiguration(Object oldConfiguration) {
    RpnCalc old = (RpnCalc) oldConfiguration;
    layout = old.layout;
    keyclick = old.keyclick;
    stacksize = old.stacksize;
    orientation = old.orientation;
    style = old.style;
    X = old.X;
    Y = old.Y;
    Z = old.Z;
    T = old.T;
    // Arrays and StringBuilders are taken over by reference from the retained instance, not
    // copied.
    stack = old.stack;
    memory = old.memory;
    disp = old.disp;
    dplaces = old.dplaces;
    setCommas = old.setCommas;
    comma = old.comma;
    dot = old.dot;
    base = old.base;
    drg = old.drg;
    angles = old.angles;
    shift = old.shift;
    pending = old.pending;
    entry = old.entry;
    lift = old.lift;
    e_state = old.e_state;
    minus = old.minus;
    eminus = old.eminus;
    mant = old.mant;
    E = old.E;
    decimals = old.decimals;
    xdisplayText = old.xdisplayText;
  }

  // Restore all state from the saved instance state
  protected void restoreInstanceState(Bundle state) {
    keyclick = state.getBoolean("keyclick");
    stacksize = state.getInt("stacksize");
    orientation = state.getInt("orientation");
    style = state.getInt("style");
    X = state.getDouble("X");
    Y = state.getDouble("Y");
    Z = state.getDouble("Z");
    T = state.getDouble("T");
    stack = state.getDoubleArray("stack");
    memory = state.getDoubleArray("memory");
    disp = state.getInt("disp");
    dplaces = state.getInt("dplaces");
    setCommas = state.getBoolean("setCommas");
    comma = state.getChar("comma");
    dot = state.getChar("dot");
    base = state.getInt("base");
    drg = state.getInt("drg");
    angles = state.getDouble("angles");
    shift = state.getInt("shift");
    pending = state.getInt("pending");
    entry = state.getBoolean("entry");
    lift = state.getBoolean("lift");
    e_state = state.getInt("e_state");
    minus = state.getBoolean("minus");
    eminus = state.getBoolean("eminus");
    mant = state.getLong("mant");
    E = state.getInt("E");
    decimals = new StringBuilder(state.getString("decimals"));
    xdisplayText = new StringBuilder(state.getString("xdisplayText"));
  }

  // Invoked when the activity is about to be destroyed
  @Override
  protected void onSaveInstanceState(Bundle state) {
    state.putBoolean("keyclick", keyclick);
    state.putInt("stacksize", stacksize);
    state.putInt("orientation", orientation);
    state.putInt("style", style);
    state.putDouble("X", X);
    state.putDouble("Y", Y);
    state.putDouble("Z", Z);
    state.putDouble("T", T);
    state.putDoubleArray("stack", stack);
    state.putDoubleArray("memory", memory);
    state.putInt("disp", disp);
    state.putInt("dplaces", dplaces);
    state.putBoolean("setCommas", setCommas);
    state.putChar("comma", comma);
    state.putChar("dot", dot);
    state.putInt("base", base);
    state.putInt("drg", drg);
    state.putDouble("angles", angles);
    state.putInt("shift", shift);
    state.putInt("pending", pending);
    state.putBoolean("entry", entry);
    state.putBoolean("lift", lift);
    state.putInt("e_state", e_state);
    state.putBoolean("minus", minus);
    state.putBoolean("eminus", eminus);
    state.putLong("mant", mant);
    state.putInt("E", E);
    state.putString("decimals", decimals.toString());
    state.putString("xdisplayText", xdisplayText.toString());
  }

  @Override
  protected void onPause() {
    super.onPause();
    try {
      SharedPreferences.Editor sp =
	PreferenceManager.getDefaultSharedPreferences(this).edit();
      storePreferences(sp);
      sp.commit();
    } catch (Exception e) {}
  }

  protected void recallPreferences(SharedPreferences sp) {
    updatePreferences(sp);
    X = spGetDouble(sp, "X", X);
    Y = spGetDouble(sp, "Y", Y);
    Z = spGetDouble(sp, "Z", Z);
    T = spGetDouble(sp, "T", T);
    spGetDoubleArray(sp, "stack", stack);
    spGetDoubleArray(sp, "memory", memory);
    disp = sp.getInt("disp", disp);
    dplaces = sp.getInt("dplaces", dplaces);
  }

  protected void updatePreferences(SharedPreferences sp) {
    keyclick = sp.getBoolean("keyclick", keyclick);
    // These preferences are stored as strings and are parsed as ints.
    stacksize = Integer.parseInt(sp.getString("stacksize", "0"));
    orientation = Integer.parseInt(sp.getString("orientation", "4"));
    style = Integer.parseInt(sp.getString("style", "0"));
    if (getRequestedOrientation() != orientation)
      setRequestedOrientation(orientation);
    
    String commas = sp.getString("commas", null);
    if (commas == null || commas.equals("auto")) {
      setCommas = false;
      resetDisplayCommas();
    }
    else {
      setCommas = true;
      // The commas code names the grouping character then the decimal character. An unknown code
      // keeps the previous pair.
      if (commas.equals("cd")) {
  	comma = ','; dot='.';
      }
      else if (commas.equals("dc")) {
  	comma = '.'; dot=',';
      }
      else if (commas.equals("sd")) {
  	comma = ' '; dot='.';
      }
      else if (commas.equals("sc")) {
  	comma = ' '; dot=',';
      }
      setDisplayCommas();
    }
  }

  protected void storePreferences(SharedPreferences.Editor sp) {
    sp.putBoolean("keyclick", keyclick);
    sp.putString("stacksize", ""+stacksize);
    spPutDouble(sp, "X", X);
    spPutDouble(sp, "Y", Y);
    spPutDouble(sp, "Z", Z);
    spPutDouble(sp, "T", T);
    spPutDoubleArray(sp, "stack", stack);
    spPutDoubleArray(sp, "memory", memory);
    sp.putInt("disp", disp);
    sp.putInt("dplaces", dplaces);
  }

  // ---------------------------------------------------------------

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    menu.add(0, MENU_ABOUT, 0, R.string.About)
  	.setAlphabeticShortcut('a')
  	.setIcon(android.R.drawable.ic_menu_info_details);
    menu.add(0, MENU_BASIC, 0, R.string.Basic)
  	.setAlphabeticShortcut('b')
  	.setIcon(R.drawable.calc);
    menu.add(0, MENU_SCI, 0, R.string.Scientific)
  	.setAlphabeticShortcut('s')
  	.setIcon(R.drawable.science);
    menu.add(0, MENU_HELP, 0, R.string.Help)
  	.setAlphabeticShortcut('h')
  	.setIcon(android.R.drawable.ic_menu_help);
    menu.add(0, MENU_PREFERENCES, 0, R.string.Preferences)
  	.setAlphabeticShortcut('p')
  	.setIcon(android.R.drawable.ic_menu_preferences);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int new_layout = -1;
    switch (item.getItemId()) {
    case MENU_ABOUT:
      showDialog(DIALOG_ABOUT);
      break;
    case MENU_HELP:
      showDialog(DIALOG_HELP);
      break;
    case MENU_PREFERENCES:
      {
      Intent intent = new Intent().setClass(this, CalcPreferences.class);
      startActivityForResult(intent, MENU_PREFERENCES);
      }
      break;
    default: return false;
    }
    if (new_layout != -1) {
      layout = new_layout;
      setLayout(new_layout);
    }
    return true;
  }

  // ----------  Context menu  ---------------------------------------
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
				  ContextMenu.ContextMenuInfo menuInfo) {
    menu.add(0, MENU_COPY, 0, R.string.copy).setAlphabeticShortcut('c');
    menu.add(0, MENU_COPY_FORMATTED, 0, R.string.copyFormatted);
    menu.add(0, MENU_PASTE, 0, R.string.paste).setAlphabeticShortcut('v');
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case MENU_COPY:
      clipboard.setText(X+"");
      break;
    case MENU_COPY_FORMATTED:
      clipboard.setText(format(X));
      break;
    case MENU_PASTE:
      try {
	// Paste goes through setX(), so it lifts the stack like a recall. Unparsable clipboard text is
	// ignored.
	setX(Double.parseDouble(clipboard.getText().toString()));
      }
      catch (NumberFormatException nfe) {}
      catch (Exception e) {}
      break;
    default: return false;
    }
    return true;
  }

  // ----------  Dialogs  --------------------------------------------

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
    case DIALOG_ABOUT:
      dialog = new AlertDialog.Builder(this)
  	.setTitle(R.string.aboutWelcome)
  	.setMessage("RpnCalc "+getVersion()+getString(R.string.aboutContent))
  	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
  	  public void onClick(DialogInterface dialog, int which) {}
  	})
  	.create();
      break;
    case DIALOG_HELP:
      dialog = new HelpContents(this);
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

 /**
  * Deal with the result returned by a child activity when it finishes.
  */
 @Override
 protected void onActivityResult(int req, int result, Intent data) {
   switch (req) {
   case MENU_PREFERENCES:
     SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
     int oldStyle = style;
     updatePreferences(sp);
     // A theme change restarts the activity, since the theme only applies before views are
     // inflated.
     if (oldStyle != style) {
       restartTheme();
     } else
       displayAll();
     break;
  default:
      super.onActivityResult(req, result, data);
     break;
   }
 }

  // Restart activity after a change of theme
  protected void restartTheme() {
    Intent intent = getIntent();
    finish();
    startActivity(intent);
  }

  // ----------  Rest of it  -----------------------------------------
  // Check idx against a list of allowed values, if not found, return first.
  protected int mapLayout(int idx, int[] ids) {
    // An in-range idx is used as an index. An out-of-range idx is accepted only if it is itself
    // one of the listed ids. Otherwise the first entry is returned.
    if (idx < 0 || idx >= ids.length) {
      for (int i=0; i < ids.length; i++)
	if (ids[i] == idx)
	  return idx;
      return ids[0];
    }
    else
      return ids[idx];
  }

  // Return a layout resource ID's index within the list, 0 if not found
  protected int layoutIdx(int resId, int[] ids) {
    for (int i=0; i < ids.length; i++)
      if (ids[i] == resId)
	return i;
    return 0;
  }

  protected void setLayout(int layout_id) {
    // Buttons and labels of the new layout register through addHex() during inflation, so the
    // chains must be empty before setContentView().
    first_hex = null;		// should only persist in restoreOldConfiguration()
    first_hex_label = null;	// likewise
    setContentView(layout_id);

    // The buttons and labels of the new layout register themselves in
    // the hex chains while being inflated, so they need to be told
    // about a non-decimal base here.
    if (base != 10 && (first_hex != null || first_hex_label != null))
      hexkeys(true);

    xdisplay = (TextView) findViewById(R.id.XDisplay);
    ydisplay = (TextView) findViewById(R.id.YDisplay);
    zdisplay = (TextView) findViewById(R.id.ZDisplay);
    tdisplay = (TextView) findViewById(R.id.TDisplay);
    statusline = (TextView) findViewById(R.id.StatusLine);
    // A layout lacking the X display or status line is replaced by R.layout.main. That layout must
    // contain both, or this recursion never ends.
    if (xdisplay == null || statusline == null) {
      setLayout(R.layout.main);
      return;
    }
    registerForContextMenu(xdisplay);
    if (ydisplay != null)
      registerForContextMenu(ydisplay);
    if (zdisplay != null)
      registerForContextMenu(zdisplay);
    if (tdisplay != null)
      registerForContextMenu(tdisplay);
    setDisplayCommas();
    
    displayAll();
    showAnnunciator();

    // The |entry| flag persists across setContentView(), so we need to restore the text
    if (entry)
      xdisplay.setText(xdisplayText);
  }

  // Reset the DecimalFormat instances to use whatever special comma
  // and dot we need
  protected void setDisplayCommas() {
    // With automatic commas the formatters keep whatever symbols they already have.
    // resetDisplayCommas() restores the locale defaults.
    if (setCommas) {
      DecimalFormatSymbols sym = formatter.getDecimalFormatSymbols();
      sym.setDecimalSeparator(dot);
      sym.setGroupingSeparator(comma);
      formatter.setDecimalFormatSymbols(sym);
      intFormatter.setDecimalFormatSymbols(sym);
    }
  }

  // Reset the DecimalFormat instances to their default values
  protected void resetDisplayCommas() {
    DecimalFormatSymbols sym = new DecimalFormatSymbols();
    formatter.setDecimalFormatSymbols(sym);
    intFormatter.setDecimalFormatSymbols(sym);
  }


  // Invoked when a hardware key is pressed
  @Override
  public boolean onKeyDown(int code, KeyEvent event) {
    char key = (char)event.getUnicodeChar();
    Log.d(TAG, "key "+event.getUnicodeChar()+", "+key);

    boolean rval = true;
    // In base 16, the letters a..f are digits, so the f, c and e key shortcuts below are
    // unreachable.
    if (base==16) {		// hex digits are kind of strange
      switch (key) {
      case 'a':
	enterkey(10);
	return rval;
      case 'b':
	enterkey(11);
	return rval;
      case 'c':
	enterkey(12);
	return rval;
      case 'd':
	enterkey(13);
	return rval;
      case 'e':
	enterkey(14);
	return rval;
      case 'f':
	enterkey(15);
	return rval;
      }
    }

    switch (code) {
    case KeyEvent.KEYCODE_BACK:
      // The result is set before super handles BACK, so the caller receives X, Y and Z.
      setResult();
      rval = super.onKeyDown(code, event);
      break;
      
    case KeyEvent.KEYCODE_DEL:
      ButtonPress(DEL);
      break;

    case KeyEvent.KEYCODE_ENTER:
      ButtonPress(ENTER);
      break;

    default:
      switch (key) {
      case '+':
	ButtonPress(ADD);
	break;
      case '-':
	ButtonPress(SUB);
	break;
      case '*':
	ButtonPress(MUL);
	break;
      case '/':
	ButtonPress(DIV);
	break;
      case 'f':
	ButtonPress(F);
	break;
      case 'g':
	ButtonPress(G);
	break;
      case '0':
	ButtonPress(0);
	break;
      case '1':
	ButtonPress(1);
	break;
      case '2':
	ButtonPress(2);
	break;
      case '3':
	ButtonPress(3);
	break;
      case '4':
	ButtonPress(4);
	break;
      case '5':
	ButtonPress(5);
	break;
      case '6':
	ButtonPress(6);
	break;
      case '7':
	ButtonPress(7);
	break;
      case '8':
	ButtonPress(8);
	break;
      case '9':
	ButtonPress(9);
	break;
      case '.':
	ButtonPress(DECIMAL_PT);
	break;
      case 'c':
	ButtonPress(CHS);
	break;
      case 'e':
	ButtonPress(EEX);
	break;
      case 'x':
	ButtonPress(XY);
	break;
      case 's':
	ButtonPress(STO);
	break;
      case 'r':
	ButtonPress(RCL);
	break;
      default:
	rval = super.onKeyDown(code, event);
	break;
      }
      break;
    }
    return rval;
  }

  // ----------  onClick() switchboard  ------------------------------

  protected int shift = 0;	// Shift key pressed
  protected int pending = 0;	// STO/RCL or other function pending

  protected boolean entry = false;	// Are we entering a number?
  protected boolean lift = true;	// Okay to lift stack?

  // Main button press handler, invoked from all buttons' onClick()
  // invocations.  This determines which function code applies given
  // the shift state and number base.
  public void ButtonPress(CalcButton btn) {
    int id = btn.function;
    Log.d(TAG, "RpnCalc.ButtonPress(<"+id+">)");
    // Negative alternates mean the button has no function in that shift. In a non-decimal base,
    // hexshifted wins over shifted.
    switch (shift) {
    case F:
      if (base != 10 && btn.hexshifted >= 0)
	id = btn.hexshifted;
      else if (btn.shifted >= 0)
	id = btn.shifted;
      break;
    case G:
      if (btn.gshifted >= 0)
	id = btn.gshifted;
      break;
    case 0:
      if (base != 10 && btn.hexfunction >= 0)
	id = btn.hexfunction;
      break;
    }
    ButtonPress(id);
  }

  protected boolean nextLift;
  protected void ButtonPress(int id) {
    if (id >= 0) {		// valid key press
      if (pendingButton(id)) {
	switch (pending) {
	case RCLSTAT:
	  setAnnunciator(R.string.RecallStatPrompt);
	  break;
	default:
	  showAnnunciator();
	  break;
	}
      }
      else {
	if (showPend)
	  showAnnunciator();

	// ActionKey() clears nextLift for entries, ENTER and the like. The value takes effect when the
	// following key starts a number or pushes.
	nextLift = true;	// next push allowed to lift stack?
	ActionKey(id);
	lift = nextLift;	// true unless next key is an entry or TBD
      }
    }
  }

  // Ensure that the auxilliary keys (i.e. everything but the 0..9
  // digit keys, enter, and backspace) do "the right thing" with
  // respect to pending f, g, rcl, sto, etc. actions.
  // Returns true iff key was consumed and shouldn't be otherwise acted upon.
  protected boolean pendingButton(int id) {
    boolean rval = true;
    if (id < 0) {
      // This should never happen.
      return false;
    }
    // The id > 0 test keeps digit 0 from matching an empty shift or pending (both 0). Pressing the
    // same shift or pending key twice cancels it.
    if (id > 0 && (id==shift || id==pending)) {
      clearPend();	// cancel shift keys
    }
    else if (id==F || id==G) {
      shift = id;		// Activate shift keys
    }
    else {
      switch (pending) {
      case STO:			// Pending STO(nn)
      case STOA:
      case STOS: 
      case STOM: 
      case STOD:
	switch (id) {
	// After STO, an arithmetic key turns it into STO+, STO-, STOx or STO÷, and STO again cancels.
	// The register digit is still awaited.
	case STO: clearPend(); return rval;
	case ADD: pending = STOA; return rval;
	case SUB: pending = STOS; return rval;
	case MUL: pending = STOM; return rval;
	case DIV: pending = STOD; return rval;
	case DECIMAL_PT:
	  // The decimal point toggles mem10, which adds 10 to the next register number.
	  mem10 = !mem10;
	  return rval;
	}
	break;

      case RCL:			// Pending RCL(nn)
	switch (id) {
	case SUM:
	  pending = RCLSTAT; return rval;
	case DECIMAL_PT:
	  mem10 = !mem10;
	  return rval;
	}
	break;
      }
      // Digits, and the point after FIX, SCI or ENG, are not consumed here, so ActionKey() can
      // apply any pending operation to them.
      if (id <= 9 || (id == DECIMAL_PT && pending >= FIX && pending <= ENG)) {	// 0..9 or .
	rval = false;
      }
      else {		// Check for functions which set pending states
	switch (id) {
	case STO:
	case RCL:
	// These keys wait for a following digit, which ActionKey() routes to memfunc() or setformat().
	case FIX: case SCI: case ENG:
	  clearPend();
	  pending = id;
	  break;
	default:
	  clearPend2();
	  rval = false;
	  break;
	}
      }
    }
    return rval;
  }

  // Perform the requested action
  protected void ActionKey(int id) {
    switch(pending) {
    case STO:			// Pending STO(nn)
    case RCL:
    case STOA:
    case STOS: 
    case STOM: 
    case STOD: 
      if (id <= 9) {	// 0..9
	memfunc(id);
	return;		// regs are a special case
      }
      break;
    case FIX: case SCI: case ENG:
      // Only a digit 0..9 or the decimal point completes FIX/SCI/ENG. Any other key, including the
      // hex digits 10..15, just cancels.
      if (id > 9 && id != DECIMAL_PT) {
	clearPend2();
	return;
      }
      setformat(id);
      return;
    case RCLSTAT:
      String sd=null;
      switch (id) {
      // Only digits 1..4 are recognised. Any other id falls through and is treated as an ordinary
      // key.
      case 1:			// n
	setX(memory[1]);
	sd = "x = n";
	break;
      case 2:			// \Sigma x, \Sigma y
	spush2(memory[2], memory[4]);
	sd = "x,y = \u2211x,y";
	break;
      case 3:			// \Sigma x^2, \Sigma y^2
	spush2(memory[3], memory[5]);
	sd = "x,y = \u2211x\u00b2,y\u00b2";
	break;
      case 4:			// \Sigma xy
	spush(memory[6]);
	sd = "x = \u2211xy";
	break;
      }
      if (sd != null) {
	clearPend();
	setAnnunciator(sd);
	return;
      }
      break;
    }

    if (id <= 15) {		// 0..15, aka "digit"
      enterkey(id);
    }
    else {
      // Only ids inside the table can end a number entry. The digit keys 0..15 never reach here.
      if (id < endkeys.length)
	switch (endkeys[id]) {
	case 1:
	  enterdone(true);
	  break;
	case 2:
	  enterdone(false);
	  break;
	}
      clearPend2();
      if (id <= LAST_BASIC) {	// known function
	switch(id) {
	// Registers 1-6 hold n, ΣX, ΣX², ΣY, ΣY², ΣXY.
	case SUM:	// \Sigma+, add number to running sums
	  // The register order is n, Σx, Σx², Σy, Σy², Σxy, so Σy goes in 4 and Σx² in 3.
	  memory[1] += 1;
	  memory[2] += X;
	  memory[4] += Y;
	  memory[3] += X*X;
	  memory[5] += Y*Y;
	  memory[6] += X*Y;
	  displaySums();
	  func1L(memory[1]);
	  setAnnunciator("n = "+(int)memory[1]);
	  // n replaces X, and the next number typed overwrites it rather than pushing it.
	  nextLift = false;
	  break;
	case 126:	// \Sigma-, remove number from running sums
	  // Nothing is removed when n is already 0, so n never goes negative.
	  if (memory[1] > 0) {
	    memory[1] -= 1;
	    memory[2] -= X;
	    memory[4] -= Y;
	    memory[3] -= X*X;
	    memory[5] -= Y*Y;
	    memory[6] -= X*Y;
	    displaySums();
	    func1L(memory[1]);
	  }
	  setAnnunciator("n = "+(int)memory[1]);
	  nextLift = false;
	  break;
	case 175:	// modulo
	  func2(X == 0 ? Double.NaN : Y % X);
	  break;
	// Floating binary ops.
	case ADD:
	  func2(X + Y);
	  break;
	case SUB:
	  func2(Y - X);
	  break;
	case MUL:
	  func2(X * Y);
	  break;
	case DIV:
	  // Division by zero is mapped to NaN explicitly, which format() shows as the error string.
	  func2(X == 0 ? Double.NaN : Y / X);
	  break;
	case 24:	// y^x
	  func2(Math.pow(Y,X));
	  break;
	case ENTER:	// technically, up-arrow or down-arrow, depending
	  // ENTER copies X into Y. Clearing nextLift lets the next digit overwrite the copy instead of
	  // pushing again.
	  spush(X);
	  nextLift = false;
	  break;
	case CHS:	// chs, but behaves like minus if entry
	  // During entry this toggles the mantissa or exponent sign, depending on e_state.
	  if (entry)
	    enterkey('-');
	  else
	    func1(-X);
	  break;
	case EEX:
	  enterkey('E');
	  break;
	case DECIMAL_PT:
	  enterkey('.');
	  break;
	case 124:	// percent
	  // Y is left in place and only X changes. With Y=200 and X=15 the result is 30.
	  func1L(X * Y * 0.01);
	  break;
	case 125:	// percent change
	  // Change from Y to X in percent. With Y=50 and X=60 the result is 20.
	  func1L(Y == 0 ? Double.NaN :
		 (X - Y)/Y * 100);
	  break;
	case XY:
	  {
	    double tmp = X;
	    X = Y;
	    Y = tmp;
	    displayAll();
	  }
	  break;
	case DEL:		// backspace, but behaves like CLX if not entry
	  if (entry)
	    bskey();
	  else {
	    // Clearing nextLift lets a new entry replace the 0 instead of pushing it.
	    X = 0;
   	    nextLift = false;
	    display(X);
	  }
	  break;
	case ROLL:		// roll down
	  // In the deep stack the popped X goes to the very top. Otherwise it becomes T.
	  if (deepStack())
	    stack[STACKSIZE-1] = pop();
	  else
	    T = pop();
	  displayAll();
	  break;
	case 133:		// cycle through angular units
	  // Cycles DEG, RAD, GRAD and back to DEG. The constants must equal those tested in sin().
	  switch (drg) {
	  case DEG:
   	    drg = RAD; angles = 1.0;
	    break;
	  case RAD:
   	    drg = GRAD; angles = 0.015707963267948967;	// pi/200
	    break;
	  case GRAD:
   	    drg = DEG; angles = 0.017453292519943295;	// pi/180
	    break;
	  }
	  showAnnunciator();
	  break;
	case 161:		// factorial
	  {
	    // The cast truncates toward zero. A non-integer X is detected by n != X below.
	    int n = (int)X;
	    double fact;
	    // 100! is about 9.3e157, still well within double range.
	    if (n > 100) {
	      setAnnunciator(R.string.XTooLarge);
	      break;
	    }
	    else if (n < -100) {
	      setAnnunciator(R.string.XTooSmall);
	      break;
	    }
	    else if (n <= 0 || n != X) { // non-integer or <= 0
	      func1L(gamma(X+1));
	      break;
	    }
	    for (fact=1; n > 1; n--) // fast factorial for positive ints
	      fact *= n;
	    func1L(fact);
	  }
	  break;
	case 162:		// permutations
	  {			// n!/(n-m)!
	    int n = (int)X;
	    int m = (int)Y;
	    int swap;
	    double perm;
	    if (n > 100) {
	      setAnnunciator(R.string.XTooLarge);
	      break;
	    }
	    else if (m > 100) {
	      setAnnunciator(R.string.YTooLarge);
	      break;
	    }
	    else if (n <= 0) {
	      setAnnunciator(R.string.XTooSmall);
	      break;
	    }
	    else if (m <= 0) {
	      setAnnunciator(R.string.YTooSmall);
	      break;
	    }
	    // The larger value is always used as n, so X and Y may be entered in either order.
	    if (m > n) {
	      swap = n; n = m; m = swap;	// swap values
	    }
	    // The loop multiplies m falling terms. With 5 and 2 this is 5 * 4 = 20. func2 drops the
	    // stack, so the result replaces both operands.
	    for (perm = 1; m > 0; m--, n--)
	      perm *= n;
	    func2(perm);
	  }
	  break;
	case 163:		// combinations
	  {			// n!/(m! (n-m)!)
	    int n = (int)X;
	    int m = (int)Y;
	    int i;
	    int swap;
	    double comb, fact;
	    if (n > 100) {
	      setAnnunciator(R.string.XTooLarge);
	      break;
	    }
	    else if (m > 100) {
	      setAnnunciator(R.string.YTooLarge);
	      break;
	    }
	    else if (n <= 0) {
	      setAnnunciator(R.string.XTooSmall);
	      break;
	    }
	    else if (m <= 0) {
	      setAnnunciator(R.string.YTooSmall);
	      break;
	    }
	    if (m > n) {
	      swap = n; n = m; m = swap;	// swap values
	    }
	    // The m falling terms are divided by m!. With 5 and 2 this is 20 / 2 = 10.
	    for (i=m, comb=1; i > 0; i--, n--)
	      comb *= n;
	    for (fact=1; m > 0; m--) // fast factorial for positive ints
	      fact *= m;
	    comb /= fact;
	    func2(comb);
	  }
	  break;
	case 164:		// degrees to radians
	  func1L(X * Math.PI / 180);
	  break;
	case 165:		// radians to degrees
	  func1L(X * 180 / Math.PI);
	  break;
	case 134:		// asin
	  func1L(Math.asin(X) / angles);
	  break;
	case 135:		// acos
	  func1L(Math.acos(X) / angles);
	  break;
	case 136:		// atan
	  func1L(Math.atan(X) / angles);
	  break;
	// Unary functions
	case 21:		// square root
	  func1L(Math.sqrt(X));
	  break;
	case 22:		// e^x
	  func1L(Math.exp(X));
	  break;
	case 23:		// ln
	  func1L(Math.log(X));
	  break;
	case 121:		// x^2
	  func1L(X*X);
	  break;
	case 25:		// 1/x
	  func1L(X == 0 ? Double.NaN : 1/X);
	  break;
	case 34:	// sin with argument in current angular units
	  func1L(sin(X));
	  break;
	case 35:		// cos
	  func1L(cos(X));
	  break;
	case 36:		// tan
	  func1L(tan(X));
	  break;
	case 122:		// 10^x
	  func1L(Math.pow(10,X));
	  break;
	case 123:		// log10
	  func1L(Math.log10(X));
	  break;
	case INTG:
	  // Truncates toward zero: -2.7 becomes -2, not floor's -3.
	  if (X >= 0)
	    func1(Math.floor(X));
	  else
	    func1(-Math.floor(-X));
	  break;
	case FRAC:
	  // Keeps the sign of X: -2.7 gives -0.7.
	  if (X >= 0)
	    func1(X - Math.floor(X));
	  else
	    func1(-(-X - Math.floor(-X)));
	  break;
	case 152:		// rectangular to polar
	  {
	    // atan2 takes Y first. X=3, Y=4 gives r=5 and θ=53.13 in degrees, in the current angular
	    // unit.
	    double r = Math.sqrt(X*X + Y*Y);
	    double theta = Math.atan2(Y,X) / angles;
	    X = r;
	    Y = theta;
	    display(X);
	    rdisplay(Y, "Y", ydisplay);
	    setAnnunciator("R = "+format(r)+", \u03b8 = "+format(theta));
	  }
	  break;
	case 153:		// polar to rectangular: X is r, Y is theta
	  {
	    double r = X;
	    double theta = Y * angles;
	    X = r * Math.cos(theta);
	    Y = r * Math.sin(theta);
	    display(X);
	    rdisplay(Y, "Y", ydisplay);
	    setAnnunciator("X = "+format(X)+", Y = "+format(Y));
	  }
	  break;
	case 154:		// hours to h.mmss
	  func1L(X < 0 ? -h2hms(-X) : h2hms(X));
	  break;
	case 155:		// h.mmss to hours
	  func1L(X < 0 ? -hms2h(-X) : hms2h(X));
	  break;
	case GRAD:		// set degrees, radians or gradians
	  drg = GRAD;
	  angles = 0.015707963267948967;	// pi/200
	  showAnnunciator();
	  break;
	case DEG:
	  drg = DEG;
	  angles = 0.017453292519943295;	// pi/180
	  showAnnunciator();
	  break;
	case RAD:
	  drg = RAD;
	  angles = 1.0;
	  showAnnunciator();
	  break;
	case 141:		// last x
	  setX(lastX);
	  break;
	case 194:		// not
	  func1L(4294967295L - (long)X);
	  break;
	case 191:		// and
	  func2((long)X & (long)Y);
	  break;
	case 192:		// or
	  func2((long)X | (long)Y);
	  break;
	case 193:		// xor
	  func2((long)X ^ (long)Y);
	  break;
	case 195:		// shift left
	  func2((long)Y << (int)X);
	  break;
	case 196:		// shift right
	  func2((long)Y >> (int)X);
	  break;
	case 145:		// zero the sum registers
	  for (int i=1; i <= 6; i++)
	    memory[i] = 0;
	  // Besides the sum registers, this also zeroes the whole stack and X..T.
	  for (int i=0; i < STACKSIZE; i++)
	    stack[i] = 0;
	  T = Z = Y = X = 0;
	  displaySums();
	  setAnnunciator(R.string.statsCleared);
	  break;
	case AVG:	// \Sigma x avg, \Sigma y avg
	  if (memory[1] < 1) {
	    setAnnunciator(R.string.Nlt1);
	  }
	  else {
	    X = memory[2] / memory[1]; Y = memory[4] / memory[1];
	    spush2(X, Y);
	    setAnnunciator(getString(R.string.averageXY)+format(X)+", "+format(Y));
	  }
	  break;
	case 173:	// s_x, s_y
	  if (memory[1] < 2) {
	    setAnnunciator(R.string.Nlt2);
	  }
	  else {
	    // Sample standard deviation with divisor n-1. For x = 2, 4 this is sqrt((20 - 36/2) / 1) =
	    // 1.414.
	    X = Math.sqrt((memory[3] -
			   (memory[2]*memory[2])/memory[1]) /
			  (memory[1] - 1));
	    Y = Math.sqrt((memory[5] -
			   (memory[4]*memory[4])/memory[1]) /
			  (memory[1] - 1));
	    spush2(X, Y);
	    displayAll();
	    setAnnunciator(getString(R.string.stdDevXY)+format(X)+", "+format(Y));
	  }
	  break;
	case 174:		// linear regression
	  {
	    double[] rval = new double[2];
	    if (memory[1] < 1) {
	      setAnnunciator(R.string.Nlt1);
	      break;
	    }
	    if (lr(rval) == 0)
	      setAnnunciator(R.string.InfiniteSlope);
	    else {
	      setAnnunciator(getString(R.string.slope)+
			     format(rval[0])+
			     getString(R.string.intercept)+
			     format(rval[1]));
	      spush2(rval[0], rval[1]);
	    }
	  }
	  break;
	case 81:		// clear the stack
	  {
	    T = Z = Y = X = 0;
	    for (int i=0; i < STACKSIZE; i++)
	      stack[i] = 0;
	    displayAll();
	  }
	  break;
	case 181:		// clear everything
	  {
	    for (int i=0; i < memory.length; i++)
	      memory[i] = 0;
	    for (int i=0; i < STACKSIZE; i++)
	      stack[i] = 0;
	    T = Z = Y = X = 0;
	    lastX = 0;
	    displayAll();
	    displaySums();
	  }
	  break;
	case 185:		// hex
	  setbase(16);
	  break;
	case 184:		// decimal
	  setbase(10);
	  break;
	case 183:		// octal
	  setbase(8);
	  break;
	case 182:		// binary
	  setbase(2);
	  break;
	case 131:		// show all digits
	  showX(X);
	  break;
	case PI:
	  setX(Math.PI);
	  break;
	case 90: case 91: case 92: case 93: case 94:
	case 95: case 96: case 97: case 98: case 99:
	  setformat(0, id - 90);	// FIX 0..9
	  break;
	case 100: case 101: case 102: case 103: case 104:
	case 105: case 106: case 107: case 108: case 109:
	  setformat(1, id - 100);	// SCI 0..9
	  break;
	}
      }
    }
  }

  // We roll our own trig functions, exact at the axes for integer arguments.
  private final double sin(double x) {
    int ix = (int)x;
    // Integer arguments in degrees hit the axes exactly. sin(180) returns 0.0 instead of about
    // 1.2e-16. The angles comparison relies on the exact constants assigned where drg is set.
    if (angles == 0.017453292519943295 && x == ix) {	// degrees
      // Java's % keeps the sign of the dividend, so -90 % 360 is -90 and must be moved into
      // 0..359.
      ix %= 360;
      if (ix < 0)
	ix += 360;
      switch (ix) {
      case 0: case 180: return 0.0;
      case 90: return 1.0;
      case 270: return -1.0;
      }
    }
    else if (angles == 0.015707963267948967 && x == ix) {	// gradians
      ix %= 400;
      if (ix < 0)
	ix += 400;
      switch (ix) {
      case 0: case 200: return 0.0;
      case 100: return 1.0;
      case 300: return -1.0;
      }
    }
    return Math.sin(angles * x);
  }
  // Again, we roll our own for known-integer cases
  private final double cos(double x) {
    int ix = (int)x;
    // cos(x) equals sin(90 - x). Reusing sin() gives cos(90) = 0.0 exactly for integer degrees,
    // and likewise 100 for gradians.
    if (angles == 0.017453292519943295 && x == ix)
      return sin(90 - x);
    else if (angles == 0.015707963267948967 && x == ix)
      return sin(100 - x);
    return Math.cos(angles * x);
  }
  // Again, we roll our own
  private final double tan(double x) {
    return Math.tan(angles * x);
  }

  // gamma(n) = (n-1)! for integer n > 0.

  // Lanczos approximation
  private final double gamma(double z) {
    double[] p = {
    /*   0,1 */  0.99999999999980993,
    /*   1,2 */  676.5203681218851,
    /*   2,3 */  -1259.1392167224028,
    /*   3,4 */  771.32342877765313,
    /*   4,5 */  -176.61502916214059,
    /*   5,6 */  12.507343278686905,
    /*   6,7 */  -0.13857109526572012,
    /*   7,8 */  9.9843695780195716e-6,
    /*   8,9 */  1.5056327351493116e-7
    };

    // For z below 0.5 the reflection formula maps the argument to 1-z, where the series is
    // accurate. It recurses at most once.
    if (z < 0.5) 
      return Math.PI / (Math.sin(Math.PI*z)*gamma(1-z)); // Reflection formula
    else {
      z -= 1;
      double x = p[0];
      for (int i=1; i < 9; i++)
      	x += p[i]/(z+i);
      // The 7 here must match the coefficient set in p. gamma(6) evaluates to about 120 = 5!.
      double t = z + 7 + 0.5; // z + g + 0.5
      return Math.sqrt(2*Math.PI) * Math.pow(t, z+0.5) * Math.exp(-t) * x;
    }
  }

  // Apply the pending STO/RCL operation to memory register |reg|,
  // which is moved up by 10 if the memory expansion is active.
  protected void memfunc(int reg) {
    // With mem10, digit 3 addresses register 13. The memory array has 20 slots, so registers 0..19
    // are reachable.
    if (mem10 && pending != RCLSTAT)
      reg += 10;
    // A number still being typed is finished first, so it becomes the operand.
    enterdone(true);
    switch(pending) {
    case RCL:
      setX(memory[reg]);
      break;
    case STO:
      memory[reg] = X;
      break;
    case STOA:
      memory[reg] = memory[reg] + X;
      break;
    case STOS:
      memory[reg] = memory[reg] - X;
      break;
    case STOM:
      memory[reg] = memory[reg] * X;
      break;
    case STOD:
      // Dividing by zero leaves the register unchanged.
      if (X != 0)
	memory[reg] = memory[reg] / X;
      break;
    }
    clearPend();
    setAnnunciator(getString(R.string.Memory)+reg+" = "+format(memory[reg]));
  }

  // Clear pending operations.  Returns true if anything has changed.
  protected boolean clearPend() {
    boolean rval = shift!=0 || pending != 0 || mem10;
    if (rval) {
      shift = 0;
      pending = 0;
      mem10 = false;
    }
    return rval;
  }
  // As above, but update annunciator
  protected void clearPend2() {
    // The status line is redrawn only when a shift, pending operation or mem10 was actually
    // cleared.
    if (clearPend())
      showAnnunciator();
  }

  // ---------------------------------------------------------------
  // Calculator engine follows


  protected double X;	// Operand
  protected double Y;	// Upper stack register #1
  protected double Z;	// Upper stack register #2
  protected double T;	// Upper stack register #3
  protected double lastX = 0.0;	// value of last unary operation
  protected double[] stack=new double[STACKSIZE];	// upper stack regs
  /**
   * Registers 1..6 hold the statistics sums, and 10..19 are reached through mem10.
   */
  protected double[] memory = new double[20];

  protected boolean keyclick = false;	// Play fake key click
  protected int stacksize=0;	// real stack size
  protected int orientation = 4;	// screen orientation
  protected int style = 0;	// theme selection

  protected int disp=0;		// Display in fix, sci, or eng mode
  protected int dplaces=2;	// # of decimal places (for displays)
  protected DecimalFormat formatter = new DecimalFormat("#,##0.00");
  protected DecimalFormat formatter2 = new DecimalFormat("00");
  protected DecimalFormat intFormatter = new DecimalFormat("#,##0");
  protected boolean setCommas = false;	// Set custom comma/dot?
  protected char comma=',', dot='.';	// Current comma & dot characters

  protected int dmult = 100;	// current Decimal display rounding values
  protected double dmin = 0.01;
  int drg = DEG;    // Trig units: degrees, radians, or gradians
  protected int base = 10;    // Number base: 2, 8, 10 or 16 (no other values)
  double angles = 0.017453292519943295;	// Conversion value to current angular units

  protected boolean mem10 = false;	// Memory expansion for registers 10..19

  protected void setX(double v) {
    enterdone(true);
    // After ENTER or CLX, lift is false and X is replaced. Otherwise the value is pushed.
    if (lift)
      spush(v);
    else
      func1(v);
  }

  // single-operand function, updates lastX
  protected void func1L(double v) {
    lastX = X;
    X = v;
    display(v);
  }

  // single-operand function, lastX unchanged
  protected void func1(double v) {
    X = v;
    display(v);
  }

  // binary function, consumes X
  protected void func2(double v) {
    // lastX is taken before pop() discards X. Y then becomes X and is overwritten by the result.
    lastX = X;
    pop();
    X = v;
    displayAll();
  }

  // Clear entry mode
  protected void enterstart() {
    entry = true;
    e_state = E_START;
    eminus = false;
    minus = false;
    E = 0;
    mant = 0;
    decimals.setLength(0);
    xdisplayText.setLength(0);
    // With lift false, the new entry replaces X instead of pushing a 0.
    if (lift) {
      push(0);
      displayAll();
    }
  }

  // Handles '-', '.' and 'E' during number entry
  void enterkey(char ch) {
    // If not entry, start one.
    if (!entry) {
      enterstart();
    }
    switch (ch) {
    case '.':
      if (base != 10)
	return;
      switch (e_state) {
      case E_START:
      case E_MANT:
	e_state = E_DECIMAL;
	break;
      default: break;
      }
      break;

    case '-':
      switch (e_state) {
      case E_START:
      case E_MANT:
      case E_DECIMAL:
	minus = !minus;
	break;
      case E_EEX:
	eminus = !eminus;
	break;
      }
      break;

   case 'E':
     if (base != 10)
	return;
      switch (e_state) {
      case E_START:
   	// With no mantissa typed, EEX implies a mantissa of 1. Pressing EEX then 3 enters 1 * 10^3 =
   	// 1000.
   	mant = 1;
	// fall through into
      case E_MANT:
      case E_DECIMAL:
   	e_state = E_EEX;
  	break;
      }
      break;
    }

    // Rebuild display string
    rebuildDisplay();
    xdisplay.setText(xdisplayText);
  }
  
  // Adds a digit "0" to "9", or "A" to "F" in non-decimal modes
  void enterkey(int v) {
    if (v < base) {
      if (!entry)
	enterstart();
      switch(e_state) {
      case E_START:
	e_state = E_MANT;
	// fall through
      case E_MANT:
	// Further mantissa digits are ignored past 10^15, so mant * base stays well inside a long even
	// for base 16.
	if (mant < 1000000000000000L) {
	  mant = mant * base + v;
	}
	break;

      case E_DECIMAL:
	decimals.append(v);
	break;

      case E_EEX:
	// Exponent digits stop once E reaches 100. In base 10, 99 followed by 9 gives 999, so at most
	// three digits are accepted.
	if (E < 100)
	  E = E * base + v;
	break;
      }

      // Rebuild display string
      rebuildDisplay();
      xdisplay.setText(xdisplayText);
    }
  }

  // Bksp key: delete last digit from x register.
  protected void bskey() {
    switch (e_state) {
    case E_MANT:
      // Backspacing an empty mantissa removes the sign. Otherwise integer division drops the last
      // digit in the current base.
      if (mant == 0)
	minus = false;		// Strip off any leading minus
      else
	mant /= base;
      break;
    case E_DECIMAL:
      if (decimals.length() > 0)
	decimals.setLength(decimals.length()-1); // Faster than substring()
      else
	e_state = E_MANT;	// back to integer mantissa
      break;

    case E_EEX:
      // remove last digit
      if (E > 0)
	E /= base;
      // If already zero, remove exponent sign
      else if (eminus)
	eminus = false;
      // else do the right thing if decimal point was previously entered
      else if (decimals.length() > 0)
	e_state = E_DECIMAL;
      else
	e_state = E_MANT;
      break;
    }
    rebuildDisplay();
    xdisplay.setText(xdisplayText);
  }

  // Finish x entry.  |disp| is true iff x is to be displayed afterwords.
  protected void enterdone(boolean disp) {
    if (entry) {
      entry = false;
      // The typed digits become X as mantissa, plus fraction, times base^E, then sign. Mantissa
      // 12, decimals "5", E 3 and eminus give 12.5 * 10^-3 = 0.0125.
      X = mant;
      // decimals holds raw digit characters, so "." + "05" parses as 0.05. Leading zeros typed
      // after the point are kept.
      if (e_state >= E_DECIMAL && decimals.length() > 0) {
	X += Double.parseDouble("."+decimals);
      }
      if (e_state >= E_EEX) {
	// E is negated in place. This is harmless only because enterstart() clears E before the next
	// entry.
	if (eminus)
	  E = -E;
	X *= Math.pow(base,E);
      }
      if (minus)
	X = -X;
      if (disp)
	display(X);
    }
  }

  // State values for entering numeric expressions.
  int e_state;			// Current input state
  boolean minus;                // number is negative
  boolean eminus;		// Exponent is negative
  long mant;			// Mantissa
  int E;			// Exponent
  StringBuilder decimals = null;	// Decimal value after '.'
  StringBuilder xdisplayText = null;

  // Rebuild entry string for display
  private final void rebuildDisplay() {
    xdisplayText.setLength(0);
    if (minus)
      xdisplayText.append('-');
    // Prefix and digits
    if (base != 10) {
      xdisplayText.append(baseFmt(mant,base));
    }
    else {
      if (e_state >= E_MANT) {
	if (base==10)
	  xdisplayText.append(intFormatter.format(mant));
	else
	  xdisplayText.append(mant);
      }
      // decimal point and decimals
      if (e_state >= E_DECIMAL) {
	xdisplayText.append(dot);
	xdisplayText.append(decimals);
      }
      // Exponent
      if (e_state >= E_EEX) {
	xdisplayText.append(" E");
	if (eminus)
	  xdisplayText.append('-');
	if (E > 0)
	  xdisplayText.append(E);
      }
    }
  }

  // Do a push where the upper 2 stack regs are a complex number
  protected void push2(double xv, double yv) {
    // The pre-decrement makes the first i equal STACKSIZE-3. So stack[0..9] move to stack[2..11],
    // and the old top two entries are dropped to make room for T and Z.
    for (int i=STACKSIZE-2; --i >= 0; )	// roll the stack
      stack[i+2] = stack[i];
    stack[1] = T;
    stack[0] = Z;
    T = Y;
    Z = X;
    Y = yv;
    X = xv;
  }

  protected void push(double v) {
    // The first i is STACKSIZE-2, so stack[0..10] shift up one and the old stack[STACKSIZE-1] is
    // lost.
    for (int i=STACKSIZE-1; --i >= 0; )	// roll stack
      stack[i+1] = stack[i];
    stack[0] = T;
    T = Z;
    Z = Y;
    Y = X;
    X = v;
  }
  protected double pop() {
    double v = X;
    X = Y;
    Y = Z;
    Z = T;
    // In the four-level stack T keeps its value after being copied into Z, so T is duplicated as
    // the stack drops.
    if (!deepStack())		// normal 4-level stack
      return v;
    T = stack[0];
    // stack[STACKSIZE-1] is not cleared, so the top entry is duplicated downward just as T is in
    // the short stack.
    for (int i=0; i < STACKSIZE-1; i++)	// roll the stack
      stack[i] = stack[i+1];
    return v;
  }

  protected void spush2(double X, double Y) {
    push2(X, Y);
    displayAll();
  }
  protected void spush(double X) {
    push(X);
    displayAll();
  }
  protected void spop() {
    pop();
    displayAll();
  }

  // Return true if using actual stack in excess of X, Y, Z, and T.
  protected final boolean deepStack() {
    // 16 is X, Y, Z and T plus the STACKSIZE extra registers. The default value 0 also uses the
    // deep stack, except in MODE_RUN.
    return stacksize == 16 ||
      (stacksize == 0 && programMode != MODE_RUN);
  }

  // Display routines.
  protected void showX(double X) {
    xdisplay.setText(""+X);
    setAnnunciator(R.string.showAll);
  }
  protected void display(double X) {
    xdisplay.setText(format(X));
  }
  protected void displayAll() {
    if (entry)
      xdisplay.setText(xdisplayText);
    else
      display(X);
    rdisplay(Y, "Y", ydisplay);
    rdisplay(Z, "Z", zdisplay);
    rdisplay(T, "T", tdisplay);
  }
  void displaySums() {
  }
  protected void rdisplay(double X, String dispval, TextView which) {
    if (which != null)
      which.setText(dispval + ": " + format(X));
  }
  protected void displayEverything() {	// help function for setformat and setbase
    displayAll();
    displaySums();
  }

  // State change requiring a new pending function
  void newpend() {
    enterdone(true);
    showAnnunciator();
    Toast.makeText(this, "newpend", Toast.LENGTH_LONG).show();
  }

  // Associate |btn| with the mode buttons.
  public void addHex(CalcButton btn) {
    btn.next_hex = first_hex;
    first_hex = btn;
  }
  // Add a label
  public void addHexLabel(CalcLabel lbl) {
    lbl.next_hex = first_hex_label;
    first_hex_label = lbl;
  }

  // Set the buttons going in "hex mode"
  private void hexkeys(boolean hex) {
    for (CalcButton btn = first_hex; btn != null; btn = btn.next_hex)
      btn.HexMode(hex);
    for (CalcLabel lbl = first_hex_label; lbl != null; lbl = lbl.next_hex)
      lbl.HexMode(hex);
  }

  protected void setAnnunciator(int resid) {
    if (statusline != null)
      statusline.setText(resid);
    showPend = true;
  }
  protected void setAnnunciator(String text) {
    if (statusline != null)
      statusline.setText(text);
    showPend = true;
  }
  protected boolean showPend = false;

  // Return a description of the pending mode
  protected String annunciatorString() {
    String fd = "  ", sd = "     ", m10 = "   ", dd, bd;

    switch (shift) {
    case F: fd = "f "; break;
    case G: fd = "g "; break;
    }
    switch (pending) {
    case STO: sd = "STO  "; break;
    case RCL: sd = "RCL  "; break;
    case STOS: sd = "STO- "; break;
    case STOA: sd = "STO+ "; break;
    case STOM: sd = "STOx "; break;
    case STOD: sd = "STO\u00f7 "; break;
    // While FIX, SCI or ENG awaits a digit, only the prompt is shown, not the usual fields.
    case FIX: return getString(R.string.Enter)+"FIX"+getString(R.string.decimalPlaces);
    case SCI: return getString(R.string.Enter)+"SCI"+getString(R.string.decimalPlaces);
    case ENG: return getString(R.string.Enter)+"ENG"+getString(R.string.decimalPlaces);
    }
    if (mem10) m10 = "1- ";

    // These are kind of long: dd becomes 5 characters
    switch (drg) {
    case RAD: dd = "RAD  "; break;
    case GRAD: dd = "GRAD "; break;
    default: dd = "     "; break;
    }

    switch (base) {
    case 2: bd = getString(R.string.BIN); break;
    case 8: bd = getString(R.string.OCT); break;
    case 16: bd = getString(R.string.HEX); break;
    default: bd = "    "; break;
    }
    return fd+sd+m10+dd+bd;
  }
  protected void showAnnunciator() {
    statusline.setText(annunciatorString());
    showPend = false;
  }

  // Switch to new number base, update dependent items as appropriate
  void setbase(int b) {
    if (b != base) {
      boolean change = !(b==10 && base == 10);
      base = b;
      clearPend2();
      showAnnunciator();
      displayEverything();
      if (change)
	hexkeys(b != 10);
    }
  }

  // Set the number of decimal digits, from a key
  void setformat(int n) {
    enterdone(false);		// update display in appropriate format
    if (n == DECIMAL_PT) {	// decimal point selects SCI with 5 places
      disp = 1;
      n = 5;
    }
    else {
      switch (pending) {
      case FIX:
	disp = 0;
	break;
      case SCI:
	disp = 1;
	break;
      case ENG:
	disp = 2;
	break;
      default:
	clearPend2();
	return;
      }
    }
    clearPend2();
    dplaces = n;
    newformat();
  }

  void setformat(int d, int n) {
    clearPend2();
    disp = d;
    dplaces = n;
    newformat();
  }

  // Re-display everything after changing number format
  protected void newformat() {
    // dplaces must be 0..9 to index dmults. With 3 places, dmult is 1000 and dmin is 0.001.
    dmult = dmults[dplaces];
    dmin = 1.0 / dmult;
    formatter.setMaximumFractionDigits(dplaces);
    formatter.setMinimumFractionDigits(dplaces);
    displayEverything();
  }

  // Display formatting.
  protected String format(double v) {
    if (isError(v))
      return getString(R.string.Error);
    if (base!=10)		// non-decimal
      return baseFmt((long)v, base);
    double av;
    int e;
    switch (disp) {
    case 0:			// fixed
      // Fixed format is used only when |v| is zero or lies strictly between dmin and 1e11. With 2
      // places, 0.005 is shown in SCI as 5.00 E-3.
      av = Math.abs(v);
      // Too small or too large values are shown in scientific format
      if (av == 0 || (av > dmin && av < 100000000000.0))
	return formatter.format(round(v));
      // else fall through into...
    case 1:			// scientific
      if (v == 0)
	return formatter.format(v) + " E0";
      // The mantissa is normalised into [1, 10). 12345 becomes 1.2345 with e = 4.
      for (av = Math.abs(v), e = 0; av >= 10; av *= 0.1)
	e += 1;
      for ( ; av < 1; av *= 10)
	e -= 1;
      // A mantissa that rounds up to ten moves to the next power: 9.999 with 2 places is 1.00 E1.
      if (round(av) >= 10) {
	av *= 0.1;
	e += 1;
      }
      if (v < 0) av = -av;
      return formatter.format(av) + " E" + e;

    case 2:			// engineering
      if (v == 0)
	return formatter.format(v) + " E0";
      // The exponent moves in steps of 3. 12345 becomes 12.345 E3, and 0.002 becomes 2 E-3.
      for (av = Math.abs(v), e = 0; av >= 1000; av *= 0.001)
	e += 3;
      for ( ; av < 1; av *= 1000)
	e -= 3;
      // Likewise 999.999 with 2 places is 1.00 E3.
      if (round(av) >= 1000) {
	av *= 0.001;
	e += 3;
      }
      if (v < 0) av = -av;
      return formatter.format(av) + " E" + e;

    default:
      return Double.toString(v);
    }
  }

  // Round the given number to the currently approved roundoff point.
  protected final double round(double v) {
    // Products beyond the long range are returned unrounded, since the cast below would saturate.
    double v2 = v * dmult;
    if (v2 > Long.MAX_VALUE || v2 < -Long.MAX_VALUE)
      return v;
    // Round half away from zero
    double v3 = (v2 >= 0 ? 0.5 : -0.5);
    // With 2 places, 1.234 becomes 123.4 + 0.5 = 123.9, which truncates to 123, giving 1.23. For
    // -2.5 with 0 places the result is -3.
    return (long)(v2 + v3) * dmin;
  }

  // Return a number formatted for the given base.
  private String baseFmt(long v, int b) {
    String sign;
    if (v < 0) {
      sign = "-";
      v = -v;
    }
    else
      sign = "";
    // Digits are built least significant first. 255 in base 16 gives "F", then "FF". Zero yields
    // "0".
    String rval = digits[(int)(v % b)];
    while (true) {
      v /= b;
      if (v <= 0)
	return sign + rval;
      rval = digits[(int)(v % b)] + rval;
    }
  }

  // Return true if |d| is an "error" result value: +Inf, -Inf or any NaN.
  protected final static boolean isError(double d) {
    return d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY || Double.isNaN(d);
  }

  // Return X, Y and Z to the calling activity
  private void setResult() {
    // A number still being typed is finished first, so it is included in the result.
    enterdone(false);
    Intent intent = new Intent();
    intent.setAction(""+X);
    intent.putExtra("X", X);
    intent.putExtra("Y", Y);
    intent.putExtra("Z", Z);
    setResult(RESULT_OK, intent);
  }

  // ----------  Help menu  ------------------------------------------

  protected class HelpContents extends Dialog {
    protected HelpContents(Context ctx) {
      super(ctx);
    }
    @Override
    protected void onCreate(Bundle state) {
      super.onCreate(state);
      setTitle(R.string.Topic);
      setContentView(R.layout.help);
      bindHelp(R.id.helpRpn, R.string.helpRpn);
      bindHelp(R.id.helpBasic, R.string.helpBasic);
      bindHelp(R.id.helpScientific, R.string.helpScientific);
    }
    protected final void bindHelp(int btn, int content) {
      Button button = (Button) findViewById(btn);
      button.setOnClickListener(new View.OnClickListener() {
	  public void onClick(View v) {
	    dismiss();
	    showHelp(content);
	  }
  	});
    }
  }

  protected final void showHelp(int content) {
      new AlertDialog.Builder(this)
  	.setTitle(R.string.Help)
  	.setMessage(content)
  	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
  	  public void onClick(DialogInterface dialog, int which) {}
  	})
	.show();
  }

  String getVersion() {
    PackageManager pm = getPackageManager();
    String versionName = "";
    try {
      PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
      versionName = pi.versionName;
    } catch (PackageManager.NameNotFoundException nnfe) {
      Log.e(TAG, "unable to find package name", nnfe);
    }
    return versionName;
  }

  // -----------  Math support  --------------------------------------

  // hms to hours
  protected final double hms2h(double hms) {
    // h.mmss is read as digits scaled by 10000. 1.3030 gives 13030, so d=1, m=30, s=30 and the
    // result is 1 + 0.5 + 0.00833 = 1.50833.
    double f = 10000*hms;
    int d = (int)(0.5 + f);
    f = f - d;
    int s = d%100; d /= 100;
    int m = d%100; d /= 100;
    double rval = d + m/60.0 + (s+f)/3600.0;
    setAnnunciator("h.hh = "+format(rval));
    return rval;
  }

  // hours to hms
  protected final double h2hms(double h) {
    // The inverse of hms2h. 1.50833 h gives 5430 s, so s=30, m=30, d=1 and the result is 1.3030.
    double f = 3600 * h;
    int d = (int)(0.5 + f);
    f = f - d;
    int s = d % 60; d /= 60;
    int m = d % 60; d /= 60;
    setAnnunciator("h:m:s = "+d+":"+formatter2.format(m)+":"+formatter2.format(s));
    return d + m*0.01 + (s+f)*0.0001;
  }

  // Linear regression, least squares fit:
  // y = slope x + intercept
  // computed from n, ΣX, ΣX², ΣY, ΣY², ΣXΥ
  // Returns denominator.  If 0, slope and intercept are undefined.
  protected final double lr(double[] rval) {
    double lr_slope, lr_intercept, lr_bottom;
    // This is n*Σx² - (Σx)². It is zero when every x entered was equal, and then rval is left
    // untouched.
    lr_bottom = memory[1]*memory[3] - memory[2]*memory[2];
    if (lr_bottom != 0) {
      lr_slope = (memory[1]*memory[6]-memory[2]*memory[4])/lr_bottom;
      lr_intercept = (memory[4] - lr_slope*memory[2])/memory[1];
      rval[0] = lr_slope;
      rval[1] = lr_intercept;
    }
    return lr_bottom;
  }

  // ----------  Preferences  ----------------------------------------
  // Doubles are stored in SharedPreferences as strings

  protected static final double spGetDouble(SharedPreferences sp,
					      String name, double dflt) {
    String s = sp.getString(name, null);
    if (s != null && s != "")
      try {
	dflt = Double.parseDouble(s);
      } catch (NumberFormatException nfe) {}
    return dflt;
  }

  protected static final void spGetDoubleArray(SharedPreferences sp,
					       String name, double[] values) {
    for (int i=0; i < values.length; i++) {
      // Array slots are stored as separate keys, e.g. "stack0" through "stack11".
      values[i] = spGetDouble(sp, name+i, values[i]);
    }
  }

  protected static final void spPutDouble(SharedPreferences.Editor sp,
					  String name, double v) {
    sp.putString(name, Double.toString(v));
  }

  protected static final void spPutDoubleArray(SharedPreferences.Editor sp,
					       String name, double[] values) {
    for (int i=0; i < values.length; i++) {
      spPutDouble(sp, name+i, values[i]);
    }
  }
}
