package com.hp.jcore.logger;

import java.io.OutputStream;
import java.io.PrintStream;

/**
* PrintStream wrapper for tracer
*/
public class TraceStream extends PrintStream
{

  /**
   * Routes the overridden print and println calls to the Tracer at one fixed level. The stream is
   * only given to PrintStream, and overloads not overridden here still use PrintStream's own path.
   */
  public TraceStream(Tracer t, int level,OutputStream stream) {
      super(stream);
      this.level = level;
      this.t = t;
  }

  public void flush() {
      t.flush();
  }

  public void println(String s) {
      t.trace(level,s);
  }
  public void println(char[] s) {
      String string = new String(s);
      t.trace(level,string);
  }
  public void println(char c) {
      String string = new String(c+"");
      t.trace(level,string);
  }
  public void print(char[] s) {
      String string = new String(s);
      t.trace(level,string);
  }
  public void print(String s) {
      t.trace(level,s);
  }
  public void print(Object s) {
      String string = String.valueOf(s);
      t.trace(level,string);
  }

  public void println(Object s) {
      String string = String.valueOf(s);
      t.trace(level,string);
  }

  Tracer t = null;
  int  level;
}
