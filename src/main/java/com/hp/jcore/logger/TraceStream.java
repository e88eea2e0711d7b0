/*
 * A PrintStream whose print and println calls on strings, chars and objects become Tracer.trace
 * calls at one fixed level. Each call is one trace entry, and println adds no newline. flush goes
 * to the tracer, so the wrapped stream receives output only from methods not overridden here.
 */
package com.hp.jcore.logger;

import java.io.OutputStream;
import java.io.PrintStream;

/**
* PrintStream wrapper for tracer
*/
public class TraceStream extends PrintStream
{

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
      t.trace(level,new String(s));
  }
  public void println(char c) {
      t.trace(level,String.valueOf(c));
  }
  public void print(char[] s) {
      t.trace(level,new String(s));
  }
  public void print(String s) {
      t.trace(level,s);
  }
  public void print(Object s) {
      t.trace(level,String.valueOf(s));
  }

  public void println(Object s) {
      t.trace(level,String.valueOf(s));
  }

  Tracer t = null;
  int  level;
}
