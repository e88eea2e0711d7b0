/*
 * Reports a parse error as an IOException that carries its own message text.
 */
package com.hp.jcore.util;

import java.io.IOException;

/** Exception used by ParseTokenizer to signal parsing problems */
public class DBParseException extends IOException {

  private String message;

  public DBParseException(String msg, ParseTokenizer toker) {
    // A null message becomes empty, so getMessage never returns null.
    if ( msg == null )
      msg = "";

    message = msg;
  }

  public String getMessage() {
    return message;
  }

  public String toString() {
    return "DBParseException: " + message;
  }

}
