package com.hp.jcore.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * A StreamTokenizer that keeps its own line count and skips end-of-line
 * tokens unless they are made significant.
 */
class ParseTokenizer extends StreamTokenizer {

  public ParseTokenizer(Reader r) {
    super(r);
    defaultSyntax();
    // Lines are counted from 1 by this class and not by the superclass.
    line = 1;
  }

  public void defaultSyntax() {
    super.resetSyntax();
    super.wordChars('A', 'Z');
    super.wordChars('a', 'z');
    super.wordChars('_', '_');
    super.whitespaceChars(0, ' ');
    super.slashSlashComments(true);
    super.slashStarComments(true);
    super.parseNumbers();
    // The superclass always reports ends of line so that this class can count them. The eolSig
    // flag decides whether callers see them.
    super.eolIsSignificant(true);
    eolSig = false;
  }

  public void resetSyntax() {
    super.resetSyntax();
    // This keeps end-of-line reporting on after a reset, which the line count depends on.
    super.eolIsSignificant(true);
  }

  /**
   * Only the local flag changes; the superclass keeps reporting ends of line.
   */
  public void eolIsSignificant(boolean flag) {
    eolSig = flag;
  }

  public int nextToken() throws IOException {
    do {
      // the token read after a lone '\r' was pushed back: it comes now
      if (crPushedBack) {
        ttype = afterCr;
        crPushedBack = false;
      }
      super.nextToken();

      // treat "\r\n" as a single end of line
      if (ttype == '\r') {
        // After resetSyntax, '\r' can come back as an ordinary character. A '\r' followed by an
        // end of line then counts as a single line break; a lone one is returned itself.
        super.nextToken();
        if (ttype != StreamTokenizer.TT_EOL) {
          super.pushBack();
          afterCr = ttype;
          crPushedBack = true;
          ttype = '\r';
        }
      }

      if (ttype == StreamTokenizer.TT_EOL) {
        line++;
      }
    } while (ttype == StreamTokenizer.TT_EOL && !eolSig);

    return ttype;
  }

  public void pushBack() {
    // Undoing the count keeps a pushed-back end of line from being counted twice when it is read
    // again.
    if (ttype == StreamTokenizer.TT_EOL) {
      line--;
    }

    super.pushBack();
  }

  public int lineno() {
    return line;
  }

  public String toString() {
    String val = null;

    switch (ttype) {
      case TT_EOF:
        val = "EOF";
        break;
      case TT_EOL:
        val = "<newline>";
        break;
      case TT_NUMBER:
        val = String.valueOf(nval);
        break;
      case TT_WORD:
        val = sval;
        break;
      default:
        val = String.valueOf((char)ttype);
        break;
    }

    return val + ", line " + line;
  }

  private boolean eolSig = false;
  private boolean crPushedBack = false;
  private int afterCr;
  private int line;
} // ParseTokenizer
