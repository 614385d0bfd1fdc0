package org.cyletor.rpnprog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Scanner;

import org.cyletor.rpncommon.CalcButton;
import org.cyletor.rpncommon.RpnCalc;
import org.openintents.intents.FileManagerIntents;

/**
 * This subclass adds programming abilities to the basic calculator.
 */

public class ProgrammableCalc extends RpnCalc {

  // Display names of key codes, indexed by key code (ten per row):
  static protected final String[] funcNames = {
    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
    "A", "B", "C", "D", "E", "F", null, null, null, null,
    null, "SQRT", "EXP", "LN", "POW", "1/X", "SUM", null, null, null,
    null, "STO", "RCL", "ROLL", "SIN", "COS", "TAN", null, null, null,
    null, "ENTER", "X<>Y", "CHS", "EEX", "CLX", null, null, null, null,
    null, "INT", null, null, null, "/", null, null, null, null,
    null, null, null, null, null, "x", null, null, null, null,
    null, "F", null, null, null, "-", null, null, null, null,
    null, "CLR", null, ".", null, "+", null, null, null, null,
    "FIX 0", "FIX 1", "FIX 2", "FIX 3", "FIX 4",
    "FIX 5", "FIX 6", "FIX 7", "FIX 8", "FIX 9",
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null, null,
    null, "X2", "EXP10", "LOG10", "%", "D%", "SUM-", null, null, null,
    null, "PFX", "PI", "DRG", "ASIN", "ACOS", "ATAN", null, null, null,
    null, "LSTX", "FIX", "SCI", "ENG", "CSUM", null, null, null, null,
    null, "FRAC", "R>P", "P>R", "HMS", "H", null, null, null, null,
    null, "X!", "P()", "C()", "D>R", "R>D", null, null, null, null,
    null, null, "AVG", "SIGMA", "LR", "MOD", null, null, null, null,
    null, "AC", "BIN", "OCT", "DEC", "HEX", null, null, null, null,
    null, "&", "|", "XOR", "NOT", ">>", "<<", null, null, null,
  };

  // Names of the programming key codes, starting at FIRST_PROG:
  static protected final String[] pFuncNames = {
    "R/S", "P/R", "PSE", "SST", "BST", "GTO",
    "X<Y",  "X=0",  "MEM", "PRGM",  "GSB",  "LBL",
    "X<=Y", "X=Y", "X>Y", "X>=Y", "X!=Y",
    "X<=0", "X<0", "X>0", "X>=0","X!=0",
  };

  // Local programmable constants:
  static protected final int	// programmable key functions:
    FIRST_PROG	= 400,
    LAST_PROG	= 421,
    RS		= 400,
    PR		= 401,
    PSE		= 402,
    SST		= 403,
    BST		= 404,
    GTO		= 405,
    XltY	= 406,
    Xeq0	= 407,
    MEM		= 408,
    cPRGM	= 409,
    GSB		= 410,
    LBL		= 411,
    XleY	= 412,
    XeqY	= 413,
    XgtY	= 414,
    XgeY	= 415,
    XneY	= 416,
    Xle0	= 417,
    Xlt0	= 418,
    Xgt0	= 419,
    Xge0	= 420,
    Xne0	= 421,

    // gstate values
    GS_START	= 0,		// at start of a GOTO
    GS_1	= 1,		// gtarget set to digit 1
    GS_DONE	= 2,		// gtarget set to two digits 1x
    GS_D	= 3,		// decimal point entered
    GS_D1	= 4,		// target is decimal, digit 1 set
    GS_DDONE	= 5; 		// target is decimal, 2 digits set

  /**
   * Programs run in batches of this many lines per handler message, so queued button presses get
   * handled between batches and can stop the run.
   */
  private static final int EXEC_FACTOR	= 10;	// # instructions/handler

  protected static final int	// Menu items
  MENU_ABOUT	= 0,
  MENU_BASIC	= 1,
  MENU_SCI	= 2,
  MENU_BUS	= 3,
  MENU_HELP	= 4,
  MENU_PREFERENCES = 5,
  MENU_COPY	= 6,
  MENU_COPY_FORMATTED = 7,
  MENU_PASTE	= 8,
  MENU_LOAD	= 10,
  MENU_SAVE	= 11,
  MENU_SAVE_AS	= 12;

  protected short [][] program = new short[8][];
  protected int pc;	// next program counter (instruction)
  protected int maxpc = 0; // highest program counter in use
  protected int gtarget = -1;
  protected int gstate;
  protected boolean doIfTrue = true;
  DecimalFormat pcFormat = new DecimalFormat("00");
  protected boolean doPause = false;	// pause requested while running

  protected String programName = null;

  @Override
  public void ButtonPress(CalcButton btn) {
    // While a program runs, any button only stops it. The pressed key itself is not acted on.
    if (programMode == MODE_RUN) {	// interrupt run mode
      programMode = MODE_NORMAL;
      clearPend();
      setAnnunciator(R.string.interrupted);
    } else {
      super.ButtonPress(btn);
    }
  }

  @Override
  protected void init(Bundle state) {
    super.init(state);	// == RpnCalc.init()
  }

  @Override
  protected void restoreOldConfiguration(Object oldConfiguration) {
    // The new instance takes over the old instance's program array itself, not a copy.
    ProgrammableCalc old = (ProgrammableCalc) oldConfiguration;
    programMode = old.programMode;
    program = old.program;
    pc = old.pc;
    maxpc = old.maxpc;
    gtarget = old.gtarget;
    gstate = old.gstate;
    super.restoreOldConfiguration(oldConfiguration);
  }

  @Override
  protected void restoreInstanceState(Bundle state) {
    super.restoreInstanceState(state);
    pc     = state.getInt("pc");
    maxpc  = state.getInt("maxpc");
    gtarget = state.getInt("gtarget");
    gstate = state.getInt("gstate");
    // Grow before restoring so that program[maxpc] fits. For example, maxpc 20 with length 8 grows
    // to 16, then 32.
    while (maxpc >= program.length) {
      extendProgramSize();
    }
    for (int i = 1; i <= maxpc; i++) {
      program[i] = state.getShortArray("program"+i);
    }
  }

  @Override
  protected void recallPreferences(SharedPreferences sp) {
    super.recallPreferences(sp);
    // Replaces the program in memory with the autosave file, if that file exists.
    loadProgram();	// from default file
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putInt("pc", pc);
    state.putInt("maxpc", maxpc);
    state.putInt("gtarget", gtarget);
    state.putInt("gstate", gstate);
    for (int i = 1; i <= maxpc; i++) {
      state.putShortArray("program"+i, program[i]);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Autosaves on every pause, to the same file that recallPreferences loads.
    saveProgram();	// to default file
  }

  @Override
  protected void storePreferences(SharedPreferences.Editor ed) {
    super.storePreferences(ed);
  }

  // Load, Save and Save As; everything else goes to the parent class.
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case MENU_LOAD:
      File dir = dataDir();
      if (dir != null) {
        String datadir = dir.toString();
        if (datadir != null) {
          try {
            FileManagerIntents.launchFilePicker(this, MENU_LOAD, datadir,
              "Select program", "Load");
          } catch (ActivityNotFoundException e) {
            showHelp(R.string.noFileChooser);
          }
        }
      }
      return true;
    case MENU_SAVE:
      if (programName != null) {
        saveProgram(new File(programName));
        return true;
      }
      // no name yet: fall through to Save As
    case MENU_SAVE_AS:
      // Reached from Save when no file name is known yet.
      dir = dataDir();
      String datadir = dir != null ? dir.toString() : null;
      if (datadir != null) {
        try {
          FileManagerIntents.launchFilePicker(this, MENU_SAVE_AS, datadir,
            "Save program", "Save");
        } catch (ActivityNotFoundException e) {
          showHelp(R.string.noFileChooser);
        }
      }
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case MENU_LOAD: {
      String filename = FileManagerIntents.getFilename(resultCode, data);
      if (filename != null) {
        loadProgram(new File(filename));
        programName = filename;
      }
      break;
    }
    case MENU_SAVE_AS: {
      String filename = FileManagerIntents.getFilename(resultCode, data);
      if (filename != null) {
        // The suffix is added only here. Names picked through Load are kept as given.
        if (!filename.endsWith(".rpn"))
          filename += ".rpn";
        saveProgram(new File(filename));
        programName = filename;
      }
      break;
    }
    default:
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean onKeyDown(int code, KeyEvent event) {
    return super.onKeyDown(code, event);
  }

  // Collects the target line number for GTO and GSB
  @Override
  protected boolean pendingButton(int keyCode) {
    boolean skipClear = true;

    switch (pending) {
    case GTO:
    case GSB:
      switch (gstate) {
      case GS_START:
        // Two digits give GS_DONE. A point followed by two digits gives GS_DDONE: ". 1 2" leaves
        // gtarget 12. A second point starts over. Any other key drops the prefix.
        if (keyCode == DECIMAL_PT) {
          gstate = GS_D;
        } else if (keyCode <= 9) {
          gstate = GS_1;
          gtarget = keyCode;
        } else {
          clearPend();
        }
        break;
      case GS_1:	// first digit already specified
        if (keyCode <= 9) {
          gstate = GS_DONE;
          gtarget *= 10;
          gtarget += keyCode;
        } else {
          clearPend();
        }
        break;
      case GS_D:	// decimal point pressed
        if (keyCode == DECIMAL_PT) {
          gstate = GS_START;
        } else if (keyCode <= 9) {
          gstate = GS_D1;
          gtarget = keyCode;
        } else {
          clearPend();
        }
        break;
      case GS_D1:
        if (keyCode <= 9) {
          gstate = GS_DDONE;
          gtarget *= 10;
          gtarget += keyCode;
        } else {
          clearPend();
        }
        break;
      }
      showAnnunciator();
      // True keeps collecting digits. Only a complete two-digit target lets the caller finish the
      // command.
      skipClear = gstate != GS_DONE && gstate != GS_DDONE;
      break;

    default:
      // Pressing the already pending key again goes to the parent class.
      if (keyCode >= FIRST_PROG  &&  keyCode <= LAST_PROG  &&
          keyCode != pending) {
        switch (keyCode) {
        case GTO:
        case GSB:
          clearPend();
          pending = keyCode;
          gstate = GS_START;
          break;
        default:
          clearPend2();
          skipClear = false;
          break;
        }
      } else {
        // Every other key, including a programming key equal to the pending one, is left to the
        // parent class.
        skipClear = super.pendingButton(keyCode);
      }
    }
    return skipClear;
  }


  // Responds to a keypress.
  @Override
  protected void ActionKey(int id) {
    if (programMode == MODE_PROGRAM) {	// program entry mode
      programButtonPress(id);
    } else {	// not in program mode
      // SST keeps a false test result, so the step can skip the line the test governs.
      if (id != SST) doIfTrue = true;	// reset when new button is pushed

      switch (pending) {
      case GTO:
      case GSB:
        // Targets run from 0 to maxpc. Target 0, or one out of range, stops program mode.
        if (gtarget >= 0  &&  gtarget <= maxpc) {
          pc = gtarget;
          if (pc == 0) programMode = MODE_NORMAL;
        } else {
          programMode = MODE_NORMAL;	// error
        }
        clearPend2();
        break;

      default:
        if (id >= FIRST_PROG  &&  id <= LAST_PROG) {
          // Keeps program[pc] inside the array before any programming key uses it.
          if (pc < 0 || pc >= program.length) pc = 0;
          if (id != SST) enterdone(false);
          switch (id) {
          case RS:
            if (programMode == MODE_NORMAL) {
              xdisplay.setText("running");
              runProgram();
            } else {
              programMode = MODE_NORMAL;
            }
            break;
          case PR:
            programMode = MODE_PROGRAM;
            showProgramLine(pc, program[pc]);
            break;
          case PSE:
            doPause = true;
            break;
          case SST:
            // A false test from the previous step skips one line here, so this press runs the line
            // after it.
            if (!doIfTrue) {
              doIfTrue = true;
              pc++;
            }
            // MODE_RUN lasts only for this one line. Setting it back to MODE_NORMAL keeps the run
            // from continuing.
            programMode = MODE_RUN;
            execOne(true, true);
            programMode = MODE_NORMAL;
            break;
          case BST:	// as yet unimplemented
            break;
          case GTO:
            break;
          case Xlt0:
            doIfTrue = X < 0;
            break;
          case Xeq0:
            doIfTrue = X == 0;
            break;
          case Xne0:
            doIfTrue = X != 0;
            break;
          case Xge0:
            doIfTrue = X >= 0;
            break;
          case Xgt0:
            doIfTrue = X > 0;
            break;
          case Xle0:
            doIfTrue = X <= 0;
            break;
          case XltY:
            doIfTrue = X < Y;
            break;
          case XleY:
            doIfTrue = X <= Y;
            break;
          case XgtY:
            doIfTrue = X > Y;
            break;
          case XgeY:
            doIfTrue = X >= Y;
            break;
          case XeqY:
            doIfTrue = X == Y;
            break;
          case XneY:
            doIfTrue = X != Y;
            break;
          case MEM:	// Report program memory usage
            setAnnunciator(String.format(getString(R.string.memreport),
                maxpc, program.length));
            break;
          case cPRGM:	// Back to the start of the program
            pc = 0;
            break;
          }	// end function keycode switch
        } else {	// not a programming key code
          super.ActionKey(id);
        }
      }
    }
  }	// ActionKey function
 
  // Program mode: button presses are deposited directly into
  // program memory instead of being executed.
  protected void programButtonPress(int id) {
    if (id >= FIRST_PROG  &&  id <= LAST_PROG ) {
      switch (id) {
      case SST:
        clearPend2();
        if (++pc > maxpc) pc = 0;
        showProgramLine(pc, program[pc]);
        break;
      case BST:
        clearPend2();
        if (--pc < 0) pc = maxpc;
        showProgramLine(pc, program[pc]);
        break;
      case RS:
      // In program mode these keys are stored as instructions, not executed.
      case PSE:
      case GTO:
      case GSB:
      case XgtY:
      case XltY:
      case XleY:
      case XgeY:
      case XeqY:
      case XneY:
      case Xle0:
      case Xlt0:
      case Xgt0:
      case Xge0:
      case Xne0:
      case Xeq0:
        clearPend2();
        addInstruction(id);
        break;

      case PR:	// exit programming mode
        programMode = MODE_NORMAL;
        pc = 0;
        clearPend2();
        displayAll();
        break;

      case cPRGM:
        clearProgram();
        setAnnunciator(R.string.programcleared);
        showProgramLine(0, program[0]);
        break;
      }
    } else {
      addInstruction(id);
    }
  }

  // Add the given key press instruction to the end of the program.
  protected void addInstruction(int id) {
    // True means a prefix such as GTO is still incomplete, so nothing is stored yet.
    if (pendingButton(id)) {
      showAnnunciator();
      return;
    }

    switch (pending) {
    case GTO:
    case GSB:
      // GTO .nn only moves to a line in program mode. GTO nn, with no point, is stored as an
      // instruction.
      if (gstate == GS_DDONE) {	// GTO .nn: move to that line
        if (gtarget > maxpc) {
          setAnnunciator(R.string.pcbounds);
          return;
        }
        pc = gtarget;
        showProgramLine(pc, program[pc]);
        clearPend2();
        return;
      }
      break;
    default:
      break;
    }

    // The new line goes at pc+1 and replaces whatever line was there. maxpc grows only when the
    // new line lies past it.
    pc++;
    if (pc > maxpc) maxpc = pc;	    // Extend program size
    // One doubling is enough, because pc grew by one.
    if (pc >= program.length) extendProgramSize();

    short [] line = pendingKeys(pending);
    program[pc] = line;
    // The final key fills the free slot that pendingKeys left.
    line[line.length-1] = (short)id;
    showProgramLine(pc, line);
    clearPend2();
  }

  /**
   * Doubles the capacity, for example 8 to 16. Existing lines keep their indices.
   */
  protected void extendProgramSize() {
    int l = program.length;
    short[][] tmp = new short[2*l][];
    for (int i = 0; i < l; i++) {
      tmp[i] = program[i];
    }
    program = tmp;
  }

  /**
   * The array keeps its current size.
   */
  protected void clearProgram() {
    for (int i = 0; i < program.length; i++) {
      program[i] = null;
    }
    maxpc = 0;
    pc = 0;
  }

  protected void runProgram() {
    programMode = MODE_RUN;
    runHandler.sendMessage(runHandler.obtainMessage());
  }

  // Exec handler executes EXEC_FACTOR instructions at a time,
  // letting the handler process any important input in between.
  private Handler runHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // A batch ends early on a pause. An error value in X ends the run.
      for (int i = 0; i < EXEC_FACTOR  &&  programMode == MODE_RUN; i++) {
        execOne(false, false);
        if (isError(X))
          programMode = MODE_NORMAL;	// also ends this loop
        if (doPause) {
          break;
        }
      }
      // The display calls run in MODE_NORMAL, then the run resumes one second later. A button
      // pressed in that second sets MODE_NORMAL, and the next message then does nothing.
      if (programMode == MODE_RUN  &&  doPause) {
        doPause = false;
        programMode = MODE_NORMAL;
        displayAll();       // show current value
        showAnnunciator();
        programMode = MODE_RUN;
        runHandler.sendMessageDelayed(runHandler.obtainMessage(), 1000);
      } else if (programMode == MODE_RUN) {
        runHandler.sendMessage(runHandler.obtainMessage());
      }
    }
  };


  private void execOne(boolean showDisplay, boolean isSst) {
    String dline = null;
    if (pc <= 0) pc = 1;
    // Running past the last line ends the run and rewinds to 0.
    if (pc > maxpc) {
      programMode = MODE_NORMAL;
      pc = 0;
      return;
    }
    short line[] = program[pc];
    // An empty slot stops the run without moving pc.
    if (line == null) {
      programMode = MODE_NORMAL;
      return;
    }
    if (showDisplay)
      dline = programLineStr(pc, line, false);
    // Do it!
    pc++;
    if (doIfTrue) {
      // Only GTO jumps here. line[1] holds the target stored by pendingKeys.
      if (line.length >= 2 && line[0] == GTO) {
        pc = line[1];
        enterdone(false);
        if (pc == 0) programMode = MODE_NORMAL;
      } else if (isSst && line.length >= 1 && line[0] == RS) {
        // R/S is skipped when single-stepping
      } else {
        for (int j = 0; j < line.length; j++) {
          ButtonPress(line[j]);
        }
      }
    } else {	// If-type test evaluated false
      // A false test skips exactly one line and then resets.
      doIfTrue = true;
    }
    if (showDisplay) setAnnunciator(dline);
  }

  // Returns a new program line holding the key codes of the pending
  // prefix, with room left at the end for the final key code.
  protected short [] pendingKeys(int pend) {
    short[] result;

    switch (pend) {
    case STO:
      result = packKeys(STO);
      break;
    case RCL:
      result = packKeys(RCL);
      break;
    // STO+, STO-, STOx and STO/ store as STO followed by "+", "-", "x" or "/".
    case STOA:
      result = packKeys(STO, ADD);
      break;
    case STOS:
      result = packKeys(STO, SUB);
      break;
    case STOM:
      result = packKeys(STO, MUL);
      break;
    case STOD:
      result = packKeys(STO, DIV);
      break;
    case RCLSTAT:
      // Stored as RCL, SUM and the final key. This code is not packed, so no decimal point is
      // added.
      result = new short[3];
      result[0] = RCL;
      result[1] = SUM;
      break;
    case FIX:
    case SCI:
    case ENG:
      result = new short[2];
      result[0] = (short)pend;
      break;
    case GSB:
    case GTO:
      // Stored as code, target and the final key. The target is cast to short.
      result = new short[3];
      result[0] = (short)pend;
      result[1] = (short)gtarget;
      break;
    default:
      // no prefix: room for the final key only
      result = new short[1];
    }
    return result;
  }

  /**
   * Takes a variable-length sequence of key codes and returns them
   * as a packed key sequence with one free slot at the end.  If mem10
   * is true, a decimal point key code is inserted before that slot.
   */
  private short[] packKeys(int ...keys) {
    // Holds the keys, the final slot and one more slot when mem10 is set. For example,
    // packKeys(STO, ADD) with mem10 gives [STO, ADD, DECIMAL_PT, final].
    short[] rval = new short[keys.length+1 + (mem10? 1: 0)];
    int i;
    for (i = 0; i < keys.length; i++) {
      rval[i] = (short)keys[i];
    }
    if (mem10)
      rval[i++] = DECIMAL_PT;
    // The final value is left to the caller
    return rval;
  }

  @Override
  protected String annunciatorString() {
    String rval = super.annunciatorString();
    if (pending == GTO) rval += " GTO ";
    else if (pending == GSB) rval += " GSB ";
    else return rval;
    // fall through only for GTO/GSB:
    switch (gstate) {
    case GS_START:	// at start of a GOTO
      rval += "    ";
      break;
    case GS_1:	// gtarget set to digit 1
      rval += gtarget + "   ";
      break;
    case GS_D:	// decimal point entered
      rval += ".  ";
      break;
    case GS_D1:	// gtarget set to digit 1 (decimal seen)
      rval += "." + gtarget + " ";
      break;
    }
    return rval;
  }

  protected void showProgramLine(int pc, short [] line) {
    xdisplay.setText(programLineStr(pc, line, false));
  }

  protected String programLineStr(int pc, short [] line, boolean forFile) {
    StringBuilder sb = new StringBuilder();
    programLineStr(pc, line, forFile, sb);
    return sb.toString();
  }

  protected void programLineStr(int pc, short [] line, boolean forFile, StringBuilder sb) {
    // Pads to two digits: 7 becomes "07", while 123 stays "123".
    sb.append(pcFormat.format(pc));
    // File lines leave out the " -", since the loader would read "-" as a key.
    if (!forFile) sb.append(" -");
    if (line != null) {
      funcLabels(sb, line);
    }
  }

  protected void funcLabels(StringBuilder sb, short [] line) {
    try {
      // Only the name and target are written, so reloading gives [code, target]. That two-element
      // form still passes the length check in execOne.
      if (line[0] == GTO || line[0] == GSB) {
        sb.append(" ")
        .append(pFuncNames[line[0]-FIRST_PROG]);
        sb.append(" ")
        .append(pcFormat.format(line[1]));

      } else {
        for (int i = 0; i < line.length; i++) {
          sb.append(" ").append(funcLabel(line[i]));
        }
      }
    } catch (Exception e) {
      // malformed line: keep what has been built so far
    }
  }

  protected String funcLabel(int id) {
    // Unnamed codes fall back to their decimal number, which funcNumber parses back.
    return id >= 0 && id < funcNames.length && funcNames[id] != null?
        funcNames[id]:
        id >= FIRST_PROG && id <= LAST_PROG && pFuncNames[id-FIRST_PROG] != null?
            pFuncNames[id-FIRST_PROG]:
            ""+id;
  }

  /**
   * Returns -1 for unknown labels. Names are searched first, then the text is parsed as a number,
   * so "05" yields 5.
   */
  protected int funcNumber(String lbl) {
    int id;
    for (id = 0; id < funcNames.length; id++) {
      if (funcNames[id] != null && funcNames[id].compareTo(lbl) == 0)
        return id;
    }
    for (id = 0; id < pFuncNames.length; id++) {
      if (pFuncNames[id] != null && pFuncNames[id].compareTo(lbl) == 0)
        return id + FIRST_PROG;
    }
    id = -1;
    try {
      id = Integer.parseInt(lbl);
    } catch (NumberFormatException e) {
    }
    return id;
  }

  private static final String defaultFile = "autosave.rpn";

  protected void saveProgram() {
    saveProgram(programFile(defaultFile));
  }

  protected void saveProgram(File file) {
    Log.d(TAG, "Saving program "+file.toString());
    BufferedWriter bw = null;
    try {
      bw = new BufferedWriter(new FileWriter(file));
      for (int i = 1; i <= maxpc; i++) {
        bw.write(programLineStr(i, program[i], true) + '\n');
      }
    } catch (IOException e) {
      setAnnunciator(R.string.noWrite);
      Log.e(TAG, "IO exception writing "+file+": "+e);
    } finally {
      if (bw != null) {
        try {
          bw.close();
        } catch (IOException e1) {
          // Nothing more to do here
        }
      }
    }
  }

  protected void loadProgram() {
    File file = programFile(defaultFile);

    if (file.exists()) {
      loadProgram(file);
    }
  }


  protected void loadProgram(File file) {
    BufferedReader br = null;
    String line = null;
    int nMismatch = 0;
    // Holds at most 20 keys per line. A line with more recognized tokens throws, and the general
    // catch ends the load.
    short [] lineKeys = new short[20];
    try {
      br = new BufferedReader(new FileReader(file));
      // Clearing happens only after the file opened, so a file that cannot be opened leaves the
      // program untouched.
      clearProgram();
      int ppc = 0;
      while ((line = br.readLine()) != null) {
        int len = 0;
        Scanner s = new Scanner(line);
        // Lines are stored by their position in the file. A line number that differs is only
        // counted as a mismatch.
        ppc++;
        // A blank or non-numeric line throws here and ends the load, keeping the lines read so
        // far.
        int line_pc = s.nextInt();
        if (line_pc != ppc) {
          Log.w(TAG,
              "Read line number "+line_pc+", expected "+ppc);
          nMismatch++;
        }
        while (s.hasNext()) {
          String token = s.next();
          int fn = funcNumber(token);
          if (fn < 0) {	// skip unknown tokens
            Log.w(TAG, "line="+ppc+", token "+token+
                " not recognized");
            nMismatch++;
            continue;
          }
          lineKeys[len++] = (short)fn;
        }
        // A line with no recognized tokens leaves its slot null, and a run stops there.
        if (len > 0) {
          if (ppc >= program.length) extendProgramSize();
          program[ppc] = new short[len];
          for (line_pc = 0; line_pc < len; line_pc++) {
            program[ppc][line_pc] = lineKeys[line_pc];
          }
          if (ppc > maxpc) maxpc = ppc;
        }
      }
      // Keeps pc within the loaded program.
      if (pc > maxpc) pc = 0;
    } catch (IOException e) {
      setAnnunciator(R.string.noRead);
      Log.e(TAG, "IO exception reading "+file+": "+e);
    } catch (Exception e) {
      setAnnunciator(R.string.noRead);
      Log.e(TAG, "Exception reading "+file+": "+e);
      Log.e(TAG, "Input line "+pc+": "+line);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e1) {
          // Nothing more to do here
        }
      }
    }
    if (nMismatch != 0) {
      Log.w(TAG, "There were "+nMismatch+
          " errors in input, file "+file);
      setAnnunciator(R.string.syntax);
    }
  }

  /**
   * Returns the given filename in the data directory
   **/
  protected File programFile(String filename) {
    // When dataDir() returns null, the File constructor uses the file name alone as the path.
    return new File(dataDir(), filename);
  }

  /**
   * Returns reference to data directory, creating it if needed
   * @return reference to datadir, or null if it is unavailable.
   */
  protected File dataDir() {
    // Each failure also sets the annunciator, so it shows on every autosave or load that fails.
    File sdcard = Environment.getExternalStorageDirectory();
    File datadir = null;

    if (sdcard != null && sdcard.isDirectory()) {
      datadir = new File(sdcard, "org/example/RpnCalc");
      if (!datadir.exists()) {
        if (!datadir.mkdirs()) {
          setAnnunciator(R.string.noMkdir);
          datadir = null;
        }
      } else if (!datadir.isDirectory()) {	// exists, but not a directory
        setAnnunciator(R.string.noDir);
        datadir = null;
      }
    } else {
      setAnnunciator(R.string.noSdcard);
      datadir = null;
    }
    return datadir;
  }

}
