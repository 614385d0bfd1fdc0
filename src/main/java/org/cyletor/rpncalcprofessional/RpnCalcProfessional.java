package org.cyletor.rpncalcprofessional;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.cyletor.rpncommon.RpnCalc;
import org.cyletor.rpnprog.ProgrammableCalc;
import org.cyletor.util.Formatter;

/**
 * Adds the financial registers n, i, PV, PMT and FV, the cash flow counts, date, bond,
 * depreciation and statistics keys, and the business layout to the programmable calculator. Its
 * own key ids lie in FIRST_FINANCIAL..LAST_FINANCIAL; all other ids go to the superclass.
 */
public class RpnCalcProfessional extends ProgrammableCalc {

  // Layout scheme
  private static final int[] layouts = {
    R.layout.main,
    R.layout.basic,
    R.layout.business
  };

  private final DateFormat dateFmt = new SimpleDateFormat("EEE, MMM d, yyyy");

  // Key codes for next actionKey parameter.
  // Note that the range of ids and the Strings in fFuncNames must match.
  private static final int FIRST_FINANCIAL = 200;
  /**
   * The dialog ids SHOW_REGS..SHOW_PROG fall inside this range. They therefore take the financial
   * path in ActionKey, and funcLabel shows them by their offset ("40".."43").
   */
  private static final int LAST_FINANCIAL  = 299;
  // n: number of compounding periods
  private static final int PERIODS    = FIRST_FINANCIAL + 1;
  private static final int PERIODS12  = FIRST_FINANCIAL + 2;
  // interest: % interest per compounding period
  private static final int INTEREST   = FIRST_FINANCIAL + 3;
  private static final int INTEREST12 = FIRST_FINANCIAL + 4;
  private static final int PV  = FIRST_FINANCIAL + 5;
  private static final int NPV = FIRST_FINANCIAL + 6;
  private static final int PMT = FIRST_FINANCIAL + 7;
  private static final int RND = FIRST_FINANCIAL + 8;
  private static final int FV  = FIRST_FINANCIAL + 9;
  private static final int IRR = FIRST_FINANCIAL + 10;
  private static final int AMORT = FIRST_FINANCIAL + 11;
  private static final int INTR  = FIRST_FINANCIAL + 12;
  private static final int CF0   = FIRST_FINANCIAL + 13;
  private static final int CFi   = FIRST_FINANCIAL + 14;
  private static final int Ni    = FIRST_FINANCIAL + 15;
  // FIRST_FINANCIAL + 16 unused
  private static final int SL    = FIRST_FINANCIAL + 17;
  private static final int SOYD  = FIRST_FINANCIAL + 18;
  private static final int DB    = FIRST_FINANCIAL + 19;
  private static final int DMY   = FIRST_FINANCIAL + 20;
  private static final int dDYS  = FIRST_FINANCIAL + 21;
  private static final int CFIN  = FIRST_FINANCIAL + 22;
  private static final int DATE  = FIRST_FINANCIAL + 23;
  private static final int PCTT  = FIRST_FINANCIAL + 24;
  private static final int xWeight = FIRST_FINANCIAL + 25;	// weighted mean
  private static final int xReg    = FIRST_FINANCIAL + 26;	// estimated x
  private static final int yReg    = FIRST_FINANCIAL + 27;	// estimated y
  private static final int BEG     = FIRST_FINANCIAL + 28;   // beginning of period
  private static final int END     = FIRST_FINANCIAL + 29;   // end of period
  // FIRST_FINANCIAL + 30 unused
  private static final int PRICE = FIRST_FINANCIAL + 31;
  private static final int YTM   = FIRST_FINANCIAL + 32;
  private static final int MDY   = FIRST_FINANCIAL + 33;

  /**
   * nf is the last index of fFuncNames and endkeys. A new id needs an entry in both arrays at the
   * same offset.
   */
  private static final int nf    = FIRST_FINANCIAL + 35;	// fractional # of periods
  // Dialogs:
  private static final int SHOW_REGS = 240;
  private static final int SHOW_AMORT = 241;
  private static final int SHOW_NPV   = 242;
  private static final int SHOW_PROG  = 243;


  // Mapping between function key ids and their display strings.
  protected static final String[] fFuncNames = {
    /* FIRST_FINANCIAL +  0 */ null,
    /* FIRST_FINANCIAL +  1 */ "n",
    /* FIRST_FINANCIAL +  2 */ "n12",
    /* FIRST_FINANCIAL +  3 */ "i",
    /* FIRST_FINANCIAL +  4 */ "i12",
    /* FIRST_FINANCIAL +  5 */ "PV",
    /* FIRST_FINANCIAL +  6 */ "NPV",
    /* FIRST_FINANCIAL +  7 */ "PMT",
    /* FIRST_FINANCIAL +  8 */ "RND",
    /* FIRST_FINANCIAL +  9 */ "FV",
    /* FIRST_FINANCIAL + 10 */ "IRR",
    /* FIRST_FINANCIAL + 11 */ "AMORT",
    /* FIRST_FINANCIAL + 12 */ "INTR",
    /* FIRST_FINANCIAL + 13 */ "CFo",
    /* FIRST_FINANCIAL + 14 */ "CFi",
    /* FIRST_FINANCIAL + 15 */ "Ni",
    /* FIRST_FINANCIAL + 16 */ null,
    /* FIRST_FINANCIAL + 17 */ "SL",
    /* FIRST_FINANCIAL + 18 */ "SOYD",
    /* FIRST_FINANCIAL + 19 */ "DB",
    /* FIRST_FINANCIAL + 20 */ "D.MY",
    /* FIRST_FINANCIAL + 21 */ "dDYS",
    /* FIRST_FINANCIAL + 22 */ "CFIN",
    /* FIRST_FINANCIAL + 23 */ "DATE",
    /* FIRST_FINANCIAL + 24 */ "%T",
    /* FIRST_FINANCIAL + 25 */ "x,w",
    /* FIRST_FINANCIAL + 26 */ "x,r",
    /* FIRST_FINANCIAL + 27 */ "y,r",
    /* FIRST_FINANCIAL + 28 */ "BEG",
    /* FIRST_FINANCIAL + 29 */ "END",
    /* FIRST_FINANCIAL + 30 */ null,
    /* FIRST_FINANCIAL + 31 */ "PRICE",
    /* FIRST_FINANCIAL + 32 */ "YTM",
    /* FIRST_FINANCIAL + 33 */ "M.DY",
    /* FIRST_FINANCIAL + 34 */ null,
    /* FIRST_FINANCIAL + 35 */ "nf",
  };

  // How each function key ends number entry: 1 = enterdone(true),
  // 2 = enterdone(false), 0 = not at all
  private static final byte[] endkeys = {
    /* FIRST_FINANCIAL +  0 */ 0,
    /* FIRST_FINANCIAL +  1 */ 1,  // n
    /* FIRST_FINANCIAL +  2 */ 1,
    /* FIRST_FINANCIAL +  3 */ 1,
    /* FIRST_FINANCIAL +  4 */ 1,
    /* FIRST_FINANCIAL +  5 */ 1,  // PV
    /* FIRST_FINANCIAL +  6 */ 1,  // NPV
    /* FIRST_FINANCIAL +  7 */ 1,
    /* FIRST_FINANCIAL +  8 */ 2,  // RND
    /* FIRST_FINANCIAL +  9 */ 1,
    /* FIRST_FINANCIAL + 10 */ 2,
    /* FIRST_FINANCIAL + 11 */ 2,
    /* FIRST_FINANCIAL + 12 */ 2,
    /* FIRST_FINANCIAL + 13 */ 1,
    /* FIRST_FINANCIAL + 14 */ 1,
    /* FIRST_FINANCIAL + 15 */ 1,
    /* FIRST_FINANCIAL + 16 */ 0,
    /* FIRST_FINANCIAL + 17 */ 2,
    /* FIRST_FINANCIAL + 18 */ 2,
    /* FIRST_FINANCIAL + 19 */ 2,
    /* FIRST_FINANCIAL + 20 */ 0,
    /* FIRST_FINANCIAL + 21 */ 2,
    /* FIRST_FINANCIAL + 22 */ 0,
    /* FIRST_FINANCIAL + 23 */ 2,
    /* FIRST_FINANCIAL + 24 */ 2,
    /* FIRST_FINANCIAL + 25 */ 2,
    /* FIRST_FINANCIAL + 26 */ 2,
    /* FIRST_FINANCIAL + 27 */ 2,
    /* FIRST_FINANCIAL + 28 */ 0,
    /* FIRST_FINANCIAL + 29 */ 0,
    /* FIRST_FINANCIAL + 30 */ 0,
    /* FIRST_FINANCIAL + 31 */ 2,
    /* FIRST_FINANCIAL + 32 */ 2,
    /* FIRST_FINANCIAL + 33 */ 0,
    /* FIRST_FINANCIAL + 34 */ 0,
    /* FIRST_FINANCIAL + 35 */ 1,  // nf
  };


  // Local variables:
  private boolean dmy = false;
  private boolean findPend = false; // compute (not store) the next financial value?
  private double periods = 0.;	// "n": # of compounding periods
  private double interest;	// interest rate per compounding period
  private double pv;	// present value of all receipts
  private double pmt;	// annuity or ordinary (end-of-period) payment
  private double fv;	// future value at end of term

  // Payment can occur at beginning of period instead of at end:
  private boolean begin_mode = false;

  // Compounding odd fractional periods: compound or simple interest?
  private boolean compound_odd = false;

  // Cash flow counts: number of identical receipts for each
  // cash flow register (we say Ni instead of CFj)
  private int[] ni = {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};


  // For the amortization table
  private static final char[] dashes =
    "----------------------------------------".toCharArray();
  private static final DecimalFormat intFmt = new DecimalFormat("0.000");
  private static final Formatter fmt = new Formatter();



  /**
   * This must run before super.onCreate, so that the business layout is the default while layout
   * is still 0.
   */
  protected void onCreate(Bundle savedInstanceState) {
    if (layout == 0)
      layout = R.layout.business;
    super.onCreate(savedInstanceState);
  }

  protected void restoreOldConfiguration(Object oc) {
    RpnCalcProfessional oldRpnCalcProfessional = (RpnCalcProfessional)oc;

    dmy = oldRpnCalcProfessional.dmy;
    periods = oldRpnCalcProfessional.periods;
    interest = oldRpnCalcProfessional.interest;
    pv = oldRpnCalcProfessional.pv;
    pmt = oldRpnCalcProfessional.pmt;
    fv = oldRpnCalcProfessional.fv;
    begin_mode = oldRpnCalcProfessional.begin_mode;
    compound_odd = oldRpnCalcProfessional.compound_odd;
    findPend = oldRpnCalcProfessional.findPend;
    // The array is shared with the old instance, not copied.
    ni = oldRpnCalcProfessional.ni;
    super.restoreOldConfiguration(oc);
  }

  /**
   * The keys must match onSaveInstanceState. The layout is saved as an index into layouts and
   * mapped back. findPend is not saved.
   */
  protected void restoreInstanceState(Bundle in) {
    super.restoreInstanceState(in);
    layout = mapLayout(in.getInt("layout"), layouts);
    dmy = in.getBoolean("dmy");
    periods = in.getDouble("periods");
    interest = in.getDouble("interest");
    pv = in.getDouble("pv");
    pmt = in.getDouble("pmt");
    fv = in.getDouble("fv");
    begin_mode = in.getBoolean("begin_mode");
    compound_odd = in.getBoolean("compound_odd");
    ni = in.getIntArray("ni");
  }

  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putInt("layout", layoutIdx(layout, layouts));
    out.putBoolean("dmy", dmy);
    out.putDouble("periods", periods);
    out.putDouble("interest", interest);
    out.putDouble("pv", pv);
    out.putDouble("pmt", pmt);
    out.putDouble("fv", fv);
    out.putBoolean("begin_mode", begin_mode);
    out.putBoolean("compound_odd", compound_odd);
    out.putIntArray("ni", ni);
  }


  /**
   * Doubles go through spPutDouble. ni is stored as one int per element under "ni0", "ni1", and so
   * on.
   */
  protected void storePreferences(SharedPreferences.Editor editor) {
    super.storePreferences(editor);
    editor.putInt("layout", layoutIdx(layout, layouts));
    editor.putBoolean("dmy", dmy);
    spPutDouble(editor, "periods", periods);
    spPutDouble(editor, "interest", interest);
    spPutDouble(editor, "pv", pv);
    spPutDouble(editor, "pmt", pmt);
    spPutDouble(editor, "fv", fv);
    editor.putBoolean("begin_mode", begin_mode);
    editor.putBoolean("compound_odd", compound_odd);
    spPutIntArray(editor, "ni", ni);
  }

  /**
   * Each default is the current value, so a missing key leaves its field as it is.
   */
  protected void recallPreferences(SharedPreferences prefs) {
    super.recallPreferences(prefs);
    layout = mapLayout(prefs.getInt("layout", layout), layouts);
    dmy = prefs.getBoolean("dmy", dmy);
    periods = spGetDouble(prefs, "periods", periods);
    interest = spGetDouble(prefs, "interest", interest);
    pv = spGetDouble(prefs, "pv", pv);
    pmt = spGetDouble(prefs, "pmt", pmt);
    fv = spGetDouble(prefs, "fv", fv);
    begin_mode = prefs.getBoolean("begin_mode", begin_mode);
    compound_odd = prefs.getBoolean("compound_odd", compound_odd);
    spGetIntArray(prefs, "ni", ni);
  }


  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, MENU_ABOUT, 0, R.string.About)
	.setAlphabeticShortcut('a')
	.setIcon(android.R.drawable.ic_menu_info_details);
    menu.add(0, MENU_BUS, 0, R.string.Financial)
	.setAlphabeticShortcut('f')
	.setIcon(R.drawable.finance);
    menu.add(0, MENU_BASIC, 0, R.string.Basic)
	.setAlphabeticShortcut('b')
	.setIcon(R.drawable.calc);
    menu.add(0, MENU_SCI, 0, R.string.Scientific)
	.setAlphabeticShortcut('s')
	.setIcon(R.drawable.science);
    menu.add(0, MENU_HELP, 0, R.string.Help)
	.setAlphabeticShortcut('h')
	.setIcon(android.R.drawable.ic_menu_help);

    menu.add(0, MENU_LOAD, 0, R.string.Load)
	.setAlphabeticShortcut('l')
	.setIcon(android.R.drawable.ic_menu_upload);
    menu.add(0, MENU_SAVE, 0, R.string.Save)
	.setIcon(android.R.drawable.ic_menu_save);
    menu.add(0, MENU_SAVE_AS, 0, R.string.SaveAs)
	.setIcon(android.R.drawable.ic_menu_save);
    menu.add(0, MENU_PREFERENCES, 0, R.string.Preferences)
	.setAlphabeticShortcut('p')
	.setIcon(android.R.drawable.ic_menu_preferences);
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    int new_layout = -1;
    switch (item.getItemId()) {
      case MENU_BASIC:
	new_layout = R.layout.basic;
	break;
      case MENU_SCI:
	new_layout = R.layout.main;
	break;
      case MENU_BUS:
	new_layout = R.layout.business;
	break;
      default:
	return super.onOptionsItemSelected(item);
    }
    if (new_layout != -1) {
      // Set global variable
      layout = new_layout;
      setLayout(new_layout);
    }
    return true;
  }

  protected class HelpContents extends RpnCalc.HelpContents {
    HelpContents(Context ctx) { super(ctx); }
    protected void onCreate(Bundle state) {
      super.onCreate(state);
      bindHelp(R.id.helpFinancial, R.string.helpFinancial);
    }
  }

  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_HELP:
	dialog = new HelpContents(this);
	break;
      default:
	dialog = super.onCreateDialog(id);
    }
    return dialog;
  }


  /**
   * Returns false for the register keys, and for EEX when storing, so that ActionKey handles them
   * as the target of the pending store or display.
   */
  protected boolean pendingButton(int id) {
    switch (pending) {
      case STOA:
      case STOS:
      case STOM:
      case STOD:
      case STO:
	switch (id) {
	  case EEX:
	  case PERIODS:
	  case PERIODS12:
	  case INTEREST:
	  case INTEREST12:
	  case PV:
	  case PMT:
	  case FV:
	  case CFi:
	  case Ni:
	    return false;
	  default:
	    return super.pendingButton(id);
	}
      case RCL:	// display
	switch (id) {
	  case PERIODS:
	  case PERIODS12:
	  case INTEREST:
	  case INTEREST12:
	  case PV:
	  case PMT:
	  case FV:
	  case CFi:
	  case Ni:
	    return false;
	  default:
	    return super.pendingButton(id);
	}
    }
    return super.pendingButton(id);
  }


  /////////////////////////////////////////////////////////////////////
  //  Function key handler  ///////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////

  protected void ActionKey(int id) {
    if (programMode == MODE_PROGRAM) {
      // In program mode, ids from SHOW_REGS up are dropped, so the dialog keys and 244..299 are
      // never recorded. Lower financial ids go to the superclass.
      if (id >= SHOW_REGS && id <= LAST_FINANCIAL)
	return;
      super.ActionKey(id);
      return;
    }
    if (id < 0)
      return;

    // The flag is read before it is cleared. Only the key that comes right after a store, or after
    // BEG/END, gets find = true. Keys R/S to GTO pressed in between do not cancel it.
    boolean find = findPend;
    switch (id) {
      // these keys leave a pending find alone
      case RS:
      case PR:
      case PSE:
      case SST:
      case BST:
      case GTO:
	break;
      default:
	findPend = false;
    }

    switch (pending) {
      case STOA:
      case STOS:
      case STOM:
      case STOD:
      case STO:

	switch (id) {
	  case PMT:
	    pmt = setFin(R.string.pmt);
	    break;
	  case FV:
	    fv = setFin(R.string.fv);
	    break;
	  case PV:
	    pv = setFin(R.string.pv);
	    break;
	  case INTEREST12:
	    func1(X/12.);
	  case INTEREST:
	    interest = setFin(R.string.interest);
	    break;
	  case PERIODS12:
	    func1(X*12.);
	  case PERIODS:
	    periods = setFin(R.string.periods);
	    break;
	  case Ni:	// additional CF periods
	    enterdone(true);
	    periods = cfBounds(periods);
	    ni[(int)periods] = (int)X;
	    clearPend();	// abort the STO assignment
	    setAnnunciator("Ni("+(int)periods+") = "+format(X));
	    break;

	  case EEX:	// toggle compounding of odd periods
	    compound_odd = !compound_odd;
	    clearPend2();
	    break;

	  default:
	    super.ActionKey(id);
	}
	break;

      case RCL:	// display
	double xx = 0;
	String sx = null;
	switch (id) {
	  case PMT:
	    sx = "PMT = ";
	    xx = pmt;
	    break;
	  case FV:
	    sx = "FV = ";
	    xx = fv;
	    break;
	  case PV:
	    sx = "PV = ";
	    xx = pv;
	    break;
	  case INTEREST:
	    sx = "i = ";
	    xx = interest;
	    break;
	  case INTEREST12:
	    sx = "i"+'\u00d7'+"12 = ";
	    xx = interest*12;
	    break;
	  case PERIODS:
	    sx = "n = ";
	    xx = periods;
	    break;
	  case PERIODS12:
	    sx = "n"+'\u00f7'+"12 = ";
	    xx = periods/12.;
	    break;
	  case CFi:
	    periods = cfBounds(periods);
	    xx = memory[(int)periods];
	    sx = "CFi("+(int)periods+") = ";
	    // step back so repeated recalls walk down the cash flows
	    if (periods >= 1)
	      periods--;
	    break;
	  case Ni:
	    periods = cfBounds(periods);
	    xx = ni[(int)periods];
	    sx = "Ni("+(int)periods+") = ";
	    break;
	}
	if (sx != null) {
	  setX(xx);
	  clearPend();
	  setAnnunciator(sx + format(X));
	}
	else
	  super.ActionKey(id);
	break;

      default:	// Actual key pressed:
	switch (id) {
	  case 181:	// clear all
	    fv = pmt = pv = interest = periods = 0;
	    for (int i = 0; i < ni.length; i++)
	      ni[i] = 1;
	    super.ActionKey(id);
	    break;

	  default:
	    if (id < FIRST_FINANCIAL || id > LAST_FINANCIAL) {
	      super.ActionKey(id);
	      return;
	    }

	    // Ids past the end of endkeys, e.g. 236 and up, leave number entry alone.
	    if (id - FIRST_FINANCIAL < endkeys.length) {
	      switch (endkeys[id - FIRST_FINANCIAL]) {
	        case 1:
	          enterdone(true);
	          break;
	        case 2:
	          enterdone(false);
	          break;
	      }
	    }
	    clearPend2();

	    switch (id) {
	      case PERIODS12:
		func1(X*12.);
		find = false;
	      case PERIODS:
		// computePeriods() rounds to a whole number of periods
		if (find) {
		  double n = computePeriods();
		  if (Double.isNaN(n) || n < 0) {
		    xdisplay.setText("Error 5");
		    setAnnunciator(R.string.nNotSolvable);
		  }
		  else {
		    periods = n;
		    setX(periods, R.string.periods);
		  }
		}
		else
		  periods = setFin(R.string.periods);
		break;

	      case INTEREST12:
		func1(X/12.);
		find = false;
	      case INTEREST:
		if (find) {
		  interest = computeInterest();
		  setX(interest, R.string.interest);
		}
		else
		  interest = setFin(R.string.interest);
		break;

	      case PV:
		if (find) {
		  pv = computePV();
		  setX(pv, R.string.pv);
		}
		else
		  pv = setFin(R.string.pv);
		break;

	      case NPV:
		pv = npv(interest*.01);
		func1(pv);
		break;

	      case PMT:
		if (find) {
		  pmt = computePMT();
		  setX(pmt, R.string.pmt);
		}
		else
		  pmt = setFin(R.string.pmt);
		break;

	      case RND:
		func1L(round(X));
		break;

	      case FV:
		if (find) {
		  fv = computeFV();
		  setX(fv, R.string.fv);
		}
		else
		  fv = setFin(R.string.fv);
		break;

	      case IRR:
		interest = irr();
		func1(interest);
		break;

	      case AMORT:
		amort();
		break;

	      case INTR:
		intr();
		break;

	      // Resetting n to 0 makes the following CFi entries fill registers from 1.
	      case CF0:
		memory[0] = X;
		periods = 0;
		ni[0] = 1;
		setAnnunciator("n = " + 0);
		break;

	      case CFi:
		// Without this guard, a full memory would have its last register overwritten by CFi.
		if (periods >= memory.length-1) {
		  setAnnunciator(getString(R.string.MemoryFull));
		  break;
		}
		// The index is clamped to 19, the last slot of ni.
		periods = cfBounds(periods+1);
		memory[(int)periods] = X;
		ni[(int)periods] = 1;	// default count
		setAnnunciator("n = "+(int)periods);
		break;

	      case Ni:
		periods = cfBounds(periods);
		ni[(int)periods] = (int)X;
		break;

	      case SL:
		sl();
		break;
	      case SOYD:
		soyd();
		break;
	      case DB:
		db();
		break;

	      case DMY:
		dmy = true;
		showAnnunciator();
		break;

	      case dDYS:
		dDYS();
		break;

	      case CFIN:	// clear financial registers
		fv = pmt = pv = interest = periods = 0;
		setAnnunciator(R.string.FinancialCleared);
		break;

	      case DATE:
		date();
		break;

	      case PCTT:
		func1L(Y == 0. ? Double.NaN : X / Y * 100.);
		break;

	      case xWeight:
		if (memory[1] < 1.0) {
		  setAnnunciator(R.string.Nlt1);
		  break;
		}
		if (memory[2] == 0.) {
		  setAnnunciator(R.string.weight0);
		  break;
		}
		// The weighted mean is memory[6]/memory[2], using the same sums lrr() reads.
		spush(memory[6] / memory[2]);
		break;

	      case xReg:
		{
		if (memory[1] < 1.0) {
		  setAnnunciator(R.string.Nlt1);
		  break;
		}
		double b[] = new double[2];
		double m = lr(b);
		if (m == 0.) {
		  setAnnunciator(R.string.InfiniteSlope);
		  break;
		}
		if (b[0] == 0.) {
		  setAnnunciator(R.string.ZeroSlope);
		  break;
		}
		// X = (Y-b)/m
		double Xest = (X - b[1]) / b[0];
		lastX = X;
		pop();
		spush2(Xest, lrr());
		}
		break;

	      case yReg:
		{
		if (memory[1] < 1.0) {
		  setAnnunciator(R.string.Nlt1);
		  break;
		}
		double b[] = new double[2];
		double m = lr(b);
		if (m == 0.) {
		  setAnnunciator(R.string.InfiniteSlope);
		  break;
		}
		double Yest = b[0] * X + b[1];
		lastX = X;
		pop();
		spush2(Yest, lrr());
		}
		break;

	      case BEG:
		begin_mode = true;
		findPend = true;
		setAnnunciator(R.string.BegMode);
		break;
	      case END:
		begin_mode = false;
		findPend = true;
		setAnnunciator(R.string.EndMode);
		break;

	      case PRICE:
		bondPrice();
		break;

	      case YTM:
		ytm();
		break;

	      case MDY:
		dmy = false;
		showAnnunciator();
		break;

	      case nf:
		{
		double n = computeFracPeriods();
		if (!Double.isNaN(n))
		  setX(n);
		}
		break;

	      case SHOW_REGS:
		(new ShowRegisterDialog(this)).show();
		break;
	      case SHOW_AMORT:
		(new ShowAmort(this)).show();
		break;
	      case SHOW_NPV:
		(new ShowNPV(this)).show();
		break;
	      case SHOW_PROG:
		(new ShowProg(this)).show();
		break;

	      default:
		break;
	    }
	    break;
	}
	break;
    }
  }


  private void setX(double v, int resid) {
    setX(v);
    setAnnunciator(getString(resid) + format(X));
  }

  protected String annunciatorString() {
    String s = super.annunciatorString();
    String beg = begin_mode ? "BEG " : "    ";
    String codd = compound_odd ? "C " : "  ";
    String dmystr = dmy ? "D.MY " : "    ";
    return s+beg+codd+dmystr;
  }


  /**
   * The correlation of the two variables, from the sums kept in memory[1..6]. It returns 0 when
   * either variance is not positive.
   */
  private final double lrr() {
    double x = 0;
    double xsqr = memory[3] - (memory[2] * memory[2]) / memory[1];
    double ysqr = memory[5] - (memory[4] * memory[4]) / memory[1];
    if (xsqr * ysqr <= 0)
      setAnnunciator(R.string.lrrNotSolvable);
    else {
      x =  (memory[6] - memory[2] * memory[4] / memory[1]) /
	  Math.sqrt(xsqr * ysqr);
    }
    return x;
  }



  private static final void spGetIntArray(SharedPreferences sp,
				String name, int[] a) {
    for (int i = 0; i < a.length; i++) {
      a[i] = sp.getInt(name+i, a[i]);
    }
  }

  private static final void spPutIntArray(SharedPreferences.Editor sp,
				String name, int[] a) {
    for (int i = 0; i < a.length; i++) {
      sp.putInt(name+i, a[i]);
    }
  }



  // Utilities common to financial functions:

  // Use current value of X as variable n, i, PV, PMT, etc.
  private double setFin(int resid) {
    nextLift = false;
    // After a store, a financial key pressed next solves for its value instead of storing X. Any
    // key other than R/S to GTO in between cancels this.
    findPend = true;
    setAnnunciator(getString(resid) + format(X));
    clearPend();
    return X;
  }

  // Get the fractional part of a number
  private static final double frac(double x) {
    // The cast truncates toward zero, so frac(-2.5) is -0.5.
    return x - (int)x;
  }



  ////////////////////////////////////////////////////////////////////
  //  Primary financial functions  ///////////////////////////////////
  ////////////////////////////////////////////////////////////////////

  /**
   * Simple interest on PV over n days: pushes the interest on a
   * 365-day basis, then on a 360-day basis, and -PV.
   */
  private final void intr() {
    double i = interest / 100.;
    double n = periods;

    // For example, n 60 days, i 12% and pv 1000 push -19.73 on the 365-day basis, then -20 on the
    // 360-day basis, then -1000.
    push(-n/365. * pv * i);
    spush2(-n/360. * pv * i, -pv);
  }


  /**
   * Solve for future value.
   */
  private final double computeFV() {
    // Cash paid out is negative. For example, pv -1000, i 10%, n 2 and pmt 0 give 1210. With n
    // 2.5, simple odd-period interest gives 1000*1.21*1.05 = 1270.5. Payments only ever use the
    // whole periods.
    double rval;
    double i = interest / 100.;
    double ip1 = i+1;
    double n = periods;
    if (i == 0)
      rval = (-pv - pmt*n);	// just linear
    else {
      double cin = Math.pow(ip1, n);
      double cinf = Math.pow(ip1, (int)n);	// compound int periods
      double ip = 1;
      if (begin_mode)
        ip = ip1;		// "interest plus payment"

      // If the period isn't integral, do we compound or not?
      if (n != (int)n && !compound_odd)
	rval = -pv*cinf*(1 + frac(n)*i) - pmt*ip/i * (cinf-1);
      else
        rval = -pv*cin - pmt*ip/i * (cinf-1);
    }
    return rval;
  }

  /**
   * This is the inverse of computeFV. For example, fv 1210, i 10% and n 2 give -1000.
   */
  private final double computePV() {
    double rval;
    double i = interest / 100.;
    double ip1 = i+1;
    double n = periods;
    if (i == 0)
      rval = (-fv + pmt*n);	// just linear
    else {
      double cin = Math.pow(ip1, n);
      double cinf = Math.pow(ip1, (int)n);	// compound integral periods
      double ip = 1;
      if (begin_mode)
        ip = ip1;		// "interest plus payment"

      // If the period isn't integral, do we compound or not?
      if (n != (int)n && !compound_odd)
	rval = (-fv - pmt*ip/i*(cinf-1)) / cinf / (1 + frac(n)*i);
      else
        rval = -fv/cin - pmt*ip/i * (cinf-1) / cin;
    }
    return rval;
  }

  /**
   * Returns whole number of periods
   */
  private final double computePeriods() {
    double n = computeFracPeriods();
    if (Double.isNaN(n));	// leave it as is
    else if (frac(n) < 0.0005)
      n = (int)n;
    else
      n = (int)n + 1;
    return n;
  }

  /**
   * Returns fractional number of periods, if any
   */
  private final double computeFracPeriods() {
    // Here ip1 is 1+i only in BEG mode, else 1. For example, pv -1000, fv 1210, pmt 0 and i 10%
    // give ln(1.21)/ln(1.1) = 2.
    double n;
    double i = interest / 100.;
    if (i == 0)
      n = (-pv - fv) / pmt;
    else if (i == -1) {
      xdisplay.setText("Error 5");  // not solvable
      setAnnunciator(R.string.badInterest);
      n = Double.NaN;
    }
    else {
      double ip1 = begin_mode ? i+1 : 1;
      n = Math.log((pmt*ip1 - fv*i) / (pmt*ip1 + pv*i)) / Math.log(1+i);
    }
    return n;
  }


  // Function for compute interest, which uses solver:
  private final double computeErr(double i) {
    double rval;
    double n = periods;

    if (i == 0)
      rval = fv + pv + pmt*n;	// just linear
    else {
      double ip1 = begin_mode ? i+1 : 1;
      double cin = Math.pow(1+i, n);
      // Math.pow overflows to infinity. Clamping to ±MAX_VALUE keeps a usable sign for the
      // bisection, where the difference of infinities would give NaN.
      if (cin >= Double.MAX_VALUE)
	rval = fv < pv ? Double.MAX_VALUE : -Double.MAX_VALUE;
      else if (cin <= -Double.MAX_VALUE)
	rval = fv < pv ? -Double.MAX_VALUE : Double.MAX_VALUE;
      else if (n == (int)n)
        rval = fv + pv*cin + pmt*ip1/i*(cin-1);
      else {
        double cinf = Math.pow(1+i, (int)n);
	if (compound_odd)
          rval = fv + pv*cin + pmt*ip1/i*(cinf-1);
        else
          rval = fv + pv*cinf*(1 + frac(n)*i) + pmt*ip1/i*(cinf-1);
      }
    }
    return rval;
  }

  /**
   * Solve for the interest rate by bisection over [-0.99, 10].
   */
  private final double computeInterest () {
    double rval = Double.NaN;
    if ((fv + pv) == -pmt*periods)
      rval = 0;
    else {
      double i0 = -0.99;
      double i1 = 10;
      double err0 = computeErr(i0);
      double err1 = computeErr(i1);
      // The sign of the residual at the low end sets which half is kept, whatever the direction of
      // the curve.
      double incr = err0 < err1 ? 1 : -1;
      double i = 0, err;
      int count = 48;
      while (--count >= 0) {
        i = (i0+i1) / 2;
        err = computeErr(i);
	// A NaN residual counts as positive, so the upper bound moves down.
	if (Double.isNaN(err))	// must be an overflow
	  err = 1;
        if (err*incr > 0)
          i1 = i;
	else
  	  i0 = i;
      }
      rval = i * 100;
    }
    return rval;
  }

  /**
   * Solve for payment.
   */
  private final double computePMT () {
    // With n = 0, the whole balance is due at once. For example, pv 1000, i 1% and n 12 in END
    // mode give -88.85.
    double x;
    double i = interest / 100.;
    double n = periods;
    if (n == 0.)
      x = -pv - fv;
    else if (i == 0.)
      x = (-pv - fv) / n;
    else if (i == -1.)
      x = Double.NaN;
    else {
      double ip1 = begin_mode ? i+1 : 1;
      double cin = Math.pow(i+1, n);
      double cinf = Math.pow(i+1, (int)n);
      if (n != (int)n && !compound_odd)
	x = (-fv -pv*cinf*(1 + frac(n)*i)) * i / (cinf-1) / ip1;
      else
        x = (-fv - pv*cin) * i / (cinf-1) / ip1;
    }
    return x;
  }


  /**
   * Convert the date format used on financial calcs
   * to a Calendar. If dmy==false, uses m.dy; otherwise d.my
   * @return Calendar instance or null if error
   */
  private final Calendar convertDate(double x) {
    Calendar cal = null;
    int m = (int)x;	// could be month or day
    x = (x - m) * 100;
    int d = (int)x;
    int y = (int)(.5 + (x-d)*10000);

    if (dmy) {
      int tmp = m;
      m = d;
      d = tmp;
    }

    if (m < 1 || m > 12 || d < 1 || d > 31 || y < 0) {
      xdisplay.setText("Error 8");
      setAnnunciator(R.string.dateFormat);
    }
    else
      cal = new GregorianCalendar(y, m-1, d);
    return cal;
  }
  

  private final void date() {
    Calendar c0 = convertDate(Y);
    if (c0 != null) {
      c0.add(Calendar.DAY_OF_MONTH, (int) X);
      int y = c0.get(Calendar.YEAR);
      int m = c0.get(Calendar.MONTH) + 1;
      int d = c0.get(Calendar.DAY_OF_MONTH);
      // DAY_OF_WEEK counts Sunday as 1, so after the shift Monday is 1 and Sunday becomes 7.
      int dow = c0.get(Calendar.DAY_OF_WEEK) - 1;	// Sun = 0
      if (dow == 0)	// show Sunday as 7
	dow = 7;
      double xx;
      String xstr;
      if (dmy) {
        xx = d + .01*m + 1e-6*y;
	xstr = String.format("%02d,%02d,%04d %d", d, m, y, dow);
      }
      else {
        xx = m + .01*d + 1e-6*y;
	xstr = String.format("%02d,%02d,%04d %d", m, d, y, dow);
      }
      func2(xx);
      setAnnunciator(dateFmt.format(c0.getTime()));
      xdisplay.setText(xstr);
    }
  }

  /**
   * Rounding to whole days absorbs the 23- or 25-hour days that the calendar's time zone can
   * produce.
   */
  private final double dateDiff(Calendar c0, Calendar c1) {
    long s0 = c0.getTimeInMillis()/1000; // seconds
    long s1 = c1.getTimeInMillis()/1000;
    long diff = s1-s0;
    return Math.round(diff / 86400.);
  }


  /**
   * Days between the dates in Y and X: Y gets the count on a
   * 360-day basis, X the actual number of days.
   */
  private final void dDYS() {
    lastX = X;
    Calendar c0 = convertDate(Y);
    if (c0 != null) {
      // Y and X are parsed again here because convertDate returns only the Calendar.
      double x = Y;
      int m = (int)x;
      x = (x - m) * 100;
      int d = (int)x;
      x = (x - d) * 10000;
      int y = (int)(x+.5);

      if (dmy) {
	int tmp = m;
	m = d;
	d = tmp;
      }

      // convert to d+m*30+y*360
      int day0 = (m-1)*30 + (d-1) + y*360;

      Calendar c1 = convertDate(X);
      if (c1 != null) {
	x = X;
	m = (int)x;
	x = (x - m) * 100;
	d = (int)x;
	x = (x - d) * 10000;
	y = (int)(x+.5);

	if (dmy) {
	  int tmp = m;
	  m = d;
	  d = tmp;
	}

	// convert to d+m*30+y*360
	int day1 = (m-1)*30 + (d-1) + y*360;
	Y = day1 - day0;

	X = dateDiff(c0, c1);
	displayAll();
      }
    }
  }

  /**
   * Amortize X periods: accumulates interest and principal,
   * advances n by X, sets PV to the remaining balance and
   * pushes cumulative interest and principal.
   * In begin_mode no interest is charged in the first period.
   */
  private final void amort() {
    int xwant = (int)X;
    if (xwant < 0) {
      xdisplay.setText("Error 6");
      setAnnunciator(R.string.Xlt0);
      return;
    }
    double i = interest / 100.;
    double bal = pv;		// balance
    // The payment is stored back rounded, so PMT changes after AMORT. Each step also advances n
    // and ends with PV set to the remaining balance.
    pmt = round(pmt);
    double pmtsgn = pmt > 0 ? 1 : -1;	// sign of payment
    // For example, X = 3 with the numbers below runs three periods and pushes the summed interest
    // and principal.
    double cumint = 0, cumprn = 0;	// cumulative int & prn
    for (int j = 0; j < xwant; j++) {
      // From here on the local interest shadows the field. It holds this period's rounded
      // interest, while the rate comes from i. No interest accrues while n is still 0 in BEG mode.
      double interest =
        (periods == 0 && begin_mode) ? 0 : round(bal*i);
      // For example, bal 1000, pmt -100 and i 1% give interest 10, prn -90 and bal 910. The
      // interest is then recorded as -10, with the payment's sign.
      double prn = pmt + interest;
      interest = Math.abs(interest) * pmtsgn;	// same sign as payment
      cumint += interest;
      cumprn += prn;
      bal += prn;
      periods++;
    }
    pv = bal;
    spush2(cumint, cumprn);
  }

  /**
   * Net present value of the cash flow registers at rate i.
   */
  private final double npv(double i) {
    double rval;

    double x;
    double ip1 = i+1;
    int n = Math.min((int)periods, memory.length-1);
    if (ip1 == 0) {	// i=-1
      setAnnunciator(R.string.Interest100);
      return Double.NaN;
    }
    else {
      rval = 0;
      x = 1;
      for (int j = 0; j <= n; j++) {
	for (int k = 0; k < ni[j]; k++) {
	  rval += memory[j] / x;
	  x *= ip1;
	}
      }
    }
    return rval;
  }

  // Keep CF register index in bounds: zero or the last index
  // of ni, whatever applies.
  private final int cfBounds(double periods) {
    int np = Math.min((int)periods, ni.length-1);
    np = Math.max(np, 0);
    return np;
  }

  /**
   * Computes internal rate of return by bisection over [-0.99, 10].
   * If NPV has the same sign at both ends of the range,
   * IRR is not solvable.
   */
  private final double irr() {
    double i0 = -0.99;
    double i1 = 10;
    double i = 0, err;
    if ((npv(i0) > 0 && npv(i1) > 0) || 
	(npv(i0) < 0 && npv(i1) < 0))
      setAnnunciator(R.string.IRRRange);
    else {
      double incr = npv(i1) > npv(i0) ? 1 : -1;
      int count = 48;
      while (--count >= 0) {
	i = (i0+i1) / 2;
	err = npv(i);
	if (err > -.0001 && err < .0001)
	  break;
	if (err*incr > 0)
  	  i1 = i;
	else
  	  i0 = i;
      }
      return i*100;
    }
    return Double.NaN;
  }


  /**
   * Semiannual coupons: par is the annual coupon per 100 face value and yield is an annual
   * percent. The returned price per 100 excludes accrued interest. For example, with coupon 6,
   * yield 6 and dsm = e, the price is 100*(3+100)/(100+3) = 100 before accrued interest is taken
   * off.
   */
  private final double computeBondPrice(
      Calendar purchase, Calendar maturity, double par, double yield,
      double[] rval) {
    // Days from last coupon to purchase
    double dcs;
    double price;

    // Days since purchase until maturity
    double dsm = dateDiff(purchase, maturity);

    // Redemption value
    double fv = 100.;
    // Number of coupons remaining, from interest date prior to purchase
    int n = 0;

    // Step back from maturity in half years to the coupon date before purchase
    Calendar prev = (Calendar)maturity.clone();
    // Counts the coupons n by stepping back six months from maturity until the date is at or
    // before purchase. The loop is capped at 10000 steps.
    while (n < 10000 && prev.after(purchase)) {
      n++;
      prev.add(Calendar.MONTH, -6);
    }
    Calendar next = (Calendar)prev.clone();
    next.add(Calendar.MONTH, 6);

    // Days from last coupon to purchase date
    dcs = dateDiff(prev, purchase);
    // Days from last coupon to next coupon
    double e = dateDiff(prev, next);
    // Days from purchase to next coupon; could be zero
    double dsc = e - dcs;

    if (dsm <= e) {	// one period or less
      // discount for partial compounding period using simple interest
      price = 100 * (par/2 + fv) /
        (100 + dsm/e * yield/2);
    }
    else {
      // Discount from next coupon to purchase, with pro-rated coupon date
      double ip1 = 1 + yield/200;
      // dsc becomes the fraction of the coupon period left until the next coupon. Coupon j is
      // discounted over j-1+dsc periods, and redemption over n-1+dsc.
      dsc /= e;	// scale to 0..1

      // Add all coupons including the last
      price = fv/Math.pow(ip1, n-1+dsc);
      for (int j = 1; j <= n; j++) {
        price += (par/2)/Math.pow(ip1, j-1+dsc);
      }
    }

    // accrued interest for this date; it's already pro-rated
    double interest = (dcs/e * par/2);
    price -= interest;

    // Return price and accrued interest
    if (rval != null) {
      rval[0] = price;
      rval[1] = interest;
    }

    return price;
  }


  /**
   * Compute bond price from purchase date (Y), maturity date (X),
   * coupon (PMT) and yield (i). Dates are in mdy or dmy format,
   * according to annunciator.
   */
  private final void bondPrice() {
    Calendar maturity = convertDate(X);
    Calendar purchase = convertDate(Y);
    double[] rval = new double[]{ 0, 0 };

    if (maturity != null && purchase != null) {
      if (interest <= -100)
	setAnnunciator(R.string.Interest100);
      else {
        if (maturity.before(purchase)) {
	  Calendar tmp = maturity;
	  maturity = purchase;
	  purchase = tmp;
        }

        computeBondPrice(purchase, maturity, pmt, interest, rval);
        pv = round(rval[0]);

        spush2(round(rval[0]), round(rval[1]));
      }
    }
  }



  /**
   * Compute yield to maturity from the price in PV by bisection
   * over yields of -99 .. 10000.
   */
  private final void ytm() {
    Calendar maturity = convertDate(X);
    Calendar purchase = convertDate(Y);
    double par = pmt;
    double price = pv;

    if (maturity != null && purchase != null) {
      if (maturity.before(purchase)) {
	Calendar tmp = maturity;
	maturity = purchase;
	purchase = tmp;
      }
      if (price <= 0)
	setAnnunciator(R.string.PriceRange);
      else {
	double i0 = -99;
	double i1 = 10000;
	double i = 0, err;

	double price0 = computeBondPrice(purchase, maturity, par, i0, null);
	double price1 = computeBondPrice(purchase, maturity, par, i1, null);
	if ((price0 < price && price1 < price) ||
	    (price0 > price && price1 > price)) 
	  setAnnunciator(R.string.notSolvable);
	else {
	  double incr = i1 > i0 ? 1 : -1;
	  int count = 48;
	  while (--count >= 0) {
	    i = (i0+i1) / 2;
	    double price2 = computeBondPrice(purchase, maturity, par, i, null);
	    err = price2 - price;
	    if (err > -.0001 && err < .0001)
	      break;
	    // This relies on price falling as yield rises. A computed price below the target means the
	    // yield is too high.
	    if (err*incr < 0)
	      i1 = i;
	    else
	      i0 = i;
	  }
	  spush(i);	// return yield as percent
	}
      }
    }
  }


  /**
   * For example, PV 1000, salvage 100, n 5 and j 2 give 180 a year and 540 remaining.
   */
  private final void sl() {
    double l = periods;
    double sbv = pv;	// starting book value
    double sal = fv;	// salvage value
    double j = X;	// period of interest

    double dpn = (sbv - sal) / l;
    double rem = sbv - dpn*j - sal;
    if (rem < 0) {
      dpn += rem;	// reduce last year's depr so that remainder = 0
      rem = 0;
    }

    spush2(dpn, rem);
  }

  /**
   * Sum of the year digits for a fractional life: w = 5, f = 0 gives 15 = 1+2+3+4+5.
   */
  private static final double soyd_s(double L) {
    int w = (int)L;
    double f = L-w;
    return (w+1)*(w+2 * f)/2;
  }

  /**
   * For example, PV 1000, salvage 100, L 5 and j 1 give f = 60, dpn 300 and a remainder of 600.
   */
  private final void soyd() {
    double L = periods;
    double sbv = pv;	// starting book value
    double sal = fv;	// salvage value
    double j = X;	// period of interest

    if (L <= 0) {
      setAnnunciator(R.string.Nle0);
      return;
    }

    if (j <= 0) {
      setAnnunciator(R.string.Xle0);
      return;
    }

    // sum of L terms
    double sl = soyd_s(L);

    double f = (sbv - sal) / sl;
    double dpn = (L - j + 1) * f;

    // total for years 1..j
    double rem = sbv - sal -(sl - soyd_s(L-j))*f;
    if (rem < 0) {
      dpn += rem;	// reduce last year's depr so that remainder = 0
      rem = 0;
    }

    spush2(dpn, rem);
  }

  private final void db() {
    double L = periods;
    double sbv = pv;	// starting book value
    double sal = fv;	// salvage value
    double fact = interest;
    double j = X;	// period of interest

    if (L <= 0) {
      setAnnunciator(R.string.Nle0);
      return;
    }

    if (j <= 0) {
      setAnnunciator(R.string.Xle0);
      return;
    }

    // The rate is a percent of straight line, e.g. 200% over 5 years gives 0.4. Then j 1 on 1000
    // with salvage 100 gives dpn 400 and rem 500, and j 2 gives dpn 240 and rem 260.
    fact = fact/100 / L;
    double dpn;
    double rem;
    if (j <= 1) {
      dpn = sbv * j * fact;
      rem = sbv - dpn;
    }
    else {
      rem = sbv * Math.pow(1.-fact, j);
      // In the last year and beyond, the book value is brought down to salvage.
      if (j >= L && rem > sal)
	rem = sal;
      dpn = Math.pow(1-fact, j-1) * sbv - rem;
    }
    rem -= sal;
    if (rem < 0) {
      dpn += rem;	// reduce last year's depr so that remainder = 0
      rem = 0;
    }
    if (dpn < 0)
      dpn = 0;

    spush2(dpn, rem);
  }


  ////////////////////////////////////////////////////////////////////
  //  Now there's a bunch of local stuff ...  ////////////////////////
  ////////////////////////////////////////////////////////////////////

  protected String funcLabel(int key) {
    String rval;
    int idx;
    if (key >= FIRST_FINANCIAL && key <= LAST_FINANCIAL) {
      idx = key - FIRST_FINANCIAL;
      if (idx < fFuncNames.length && fFuncNames[idx] != null)
        rval = fFuncNames[idx];
      else
        rval = ""+idx;
    }
    else
      rval = super.funcLabel(key);
    return rval;
  }

  /**
   * Financial names are searched first, so they take precedence over a superclass label with the
   * same text.
   */
  protected int funcNumber(String label) {
    int j;
    for (j = 0; j < fFuncNames.length; j++) {
      if (fFuncNames[j] != null &&
          fFuncNames[j].compareTo(label) == 0) {
        return j + FIRST_FINANCIAL;
      }
    }
    // Do super class stuff now
    return super.funcNumber(label);
  }

  /**
   * Dialog base class: shows a text table and is dismissed
   * by touching it.
   */
  private class ShowDialog extends Dialog {
    protected TextView contents = null;

    ShowDialog(Context ctx) { super(ctx); }
    protected void onCreate(Bundle state) {
      super.onCreate(state);
      // The feature must be requested before setContentView adds the content.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.table);
      contents = (TextView)findViewById(R.id.infoView);
    }
    public boolean onTouchEvent(MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        dismiss();
        return true;
      }
      return false;
    }
  }

  private class ShowRegisterDialog extends ShowDialog {
    ShowRegisterDialog(Context ctx) { super(ctx); }
    protected void onCreate(Bundle state) {
      super.onCreate(state);
      StringBuilder sb = new StringBuilder();
      // R0..R(n-1) are in the left column and the rest on the right, right-justified to the widest
      // value.
      int n = memory.length/2;
      int mw = 0;	// widest number formatted
      String[] results = new String[memory.length];
      for (int i = 0; i < memory.length; i++) {
	results[i] = format(memory[i]);

	int w = results[i].length();
	if (w > mw)
	  mw = w;
      }
      sb.append('\n');
      for (int i = 0; i < n; i++) {
	sb.append("  R").append(i);
	sb.append(": ");
	writeVal(sb, mw, results[i]);
	sb.append("   R").append(i + n);
	sb.append(": ");
	writeVal(sb, mw, results[i + n]);
	sb.append(" \n");
      }
      contents.setText(sb.toString());
    }
    private final void writeVal(StringBuilder sb, int mw, String res) {
      for (int i = mw - res.length(); --i >= 0; )
	sb.append(' ');
      sb.append(res);
    }
  }


  private class ShowProg extends ShowDialog {
    ShowProg(Context ctx) { super(ctx); }
    protected void onCreate(Bundle state) {
      super.onCreate(state);

      StringBuilder sb = new StringBuilder();
      if (maxpc <= 0)
        sb.append("  no program present  ");
      else {
        for (int pc = 1; pc <= maxpc; pc++) {
	  sb.append("  ");
	  programLineStr(pc, program[pc], false, sb);
	  sb.append("  \n");
        }
      }
      contents.setText(sb.toString());
    }
  }



  private class ShowAmort extends ShowDialog {
    ShowAmort(Context ctx) { super(ctx); }

    protected void onCreate(Bundle state) {
      super.onCreate(state);

      double i = interest / 100;
      double bal = round(Math.abs(pv));
      double payment = round(Math.abs(pmt));
      StringBuilder lines = new StringBuilder();
      // This local shadows the field, which is reached below as RpnCalcProfessional.this.interest.
      double interest =
	round(bal * i);
      int w1 = Math.max(fmt.iwid((long)payment), fmt.iwid((long)interest)) +
		2+dplaces;
      int w2 = fmt.iwid((long)bal) + 2 + dplaces;
      // append(char[], 0, len) throws if w1 or w2 exceeds the 40 dashes.
      lines.append(" --- ").append(dashes, 0, w1).append(' ');
      lines.append(dashes, 0, w1).append(' ');
      lines.append(dashes, 0, w2).append(' ');
      lines.append(dashes, 0, w2).append(' ');
      lines.append(dashes, 0, w2).append('\n');
      String sepstr = lines.toString();
      lines.setLength(0);

      // A rate under 2 is taken as monthly and shown ×12 per year.
      if (RpnCalcProfessional.this.interest < 2.0) {
	lines.append("     interest: ")
	     .append(intFmt.format(RpnCalcProfessional.this.interest*12))
	     .append("%/year\n");
      }
      else {
	lines.append("     interest: ")
	     .append(intFmt.format(RpnCalcProfessional.this.interest))
	     .append("%/period\n");
      }
      lines.append("present value: ").append(format(Math.abs(pv))).append('\n');
      lines.append("      payment: ").append(format(Math.abs(pmt))).append('\n');
      lines.append(" future value: ").append(format(Math.abs(fv))).append('\n');
      lines.append((int)periods).append(" periods:\n");

      if (i <= -1.0 || i > 100) {
	lines.append("Interest rate out of bounds");
	contents.setText(lines.toString());
	return;
      }

      double cint = 0, cprn = 0, prn = 0;

      lines.append("   # ");
      pad(lines, "prin", w1).append(' ');
      pad(lines, "intr", w1).append(' ');
      pad(lines, "c.prin", w2).append(' ');
      pad(lines, "c.intr", w2).append(' ');
      pad(lines, "bal", w2).append('\n');

      for (int j = 0; j < periods; j++) {
	// A separator is drawn every 12 rows.
	if ((j % 12) == 0) {
	  lines.append(sepstr);
	}
	interest = round(bal * i);
	cint += interest; // cumulative interest
	prn = payment - interest;
	// no more than the remaining balance
	if (prn > bal)
	  prn = bal;
	cprn += prn;	// cumulative principal
	bal -= prn;
	lines.append(fmt.format(4, j+1)).append(' ');
	lines.append(fmt.format(w1, dplaces, prn)).append(' ');
	lines.append(fmt.format(w1, dplaces, interest)).append(' ');
	lines.append(fmt.format(w2, dplaces, cprn)).append(' ');
	lines.append(fmt.format(w2, dplaces, cint)).append(' ');
	lines.append(fmt.format(w2, dplaces, bal)).append('\n');
      }

      lines.append(" final payment: ");
      lines.append(format(interest+prn)).append('\n');
      lines.append("total interest: ").append(format(cint));
      contents.setText(lines.toString());
    }

    // Pad a String with blanks so it's w chars wide
    private final StringBuilder pad(StringBuilder sb, String s, int w) {
      for (int i = w - s.length(); --i >= 0; )
	sb.append(' ');
      sb.append(s);
      return sb;
    }
  }


  private class ShowNPV extends ShowDialog {
    ShowNPV(Context ctx) { super(ctx); }

    protected void onCreate(Bundle state) {
      super.onCreate(state);

      int n = Math.min((int)periods, memory.length-1);
      StringBuilder sb = new StringBuilder();
      sb.append("   #   n     Cf\n");

      double sum = 0;
      double ip1 = interest*.01 + 1;	// "interest plus 1"
      double f = 1;
      for (int j = 0; j <= n; j++) {
	// Each line shows the running NPV after that repetition, discounted as in npv().
	for (int k = 0; k < ni[j]; k++) {
	  sum += memory[j] / f;
	  f *= ip1;
	  sb.append(String.format("%4d %3d %10.2f \n", j+1, k+1, sum));
	}
      }
      contents.setText(sb.toString());
    }
  }

}
