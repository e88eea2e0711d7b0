/*
 * Produces sockets that negotiate a shared XOR key: createSocket connects and handshakes as the
 * client right away, while server sockets handshake on each accept.
 */
package com.hp.jcore.security;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

//=============================================================================
// JcoreSocketFactory
//
public class JcoreSocketFactory implements SocketFactoryIF, java.io.Serializable
{
  static final long serialVersionUID = -9121834858450623893L;

  private SocketFactoryIF sf = null;

  public static boolean isSupported()
  {
    // Splits java.version into major and minor numbers, so "1.8.0_292" gives {1,8} and passes,
    // "1.1.8" gives {1,1} and fails, and a missing property falls back to "0.0".
    StringTokenizer tk =
      new StringTokenizer(System.getProperty("java.version", "0.0"), "._", false);

    // Only versions above 1.1 are supported
    int[] javaVer = {0,0}; // index 0 is major version, index 1 is minor//
    for (int i=0; i < javaVer.length; ++i) {
      if (tk.hasMoreTokens()) {
        try {
          javaVer[i] = Integer.parseInt(tk.nextToken());
        }
        catch (NumberFormatException nfe) {
          continue; // use default
        }
      }
    }
    if (javaVer[0] > 1 || (javaVer[0] == 1 && javaVer[1] > 1)) {
      return true;
    }
    return false;
  }

  public Socket createSocket(String p_name, int p_port) throws IOException
  {
    JcoreSocket l_sock = new JcoreSocket(p_name, p_port) ;
    // The null cast picks the array overload and leaves p, q and n unset; false selects the client
    // side, which reads p and q from the server.
    l_sock.handShake(false, (BigInteger [])null);
    return l_sock  ;
  }

  public ServerSocket createServerSocket (int p_port) throws IOException
  {
    return new JcoreServerSocket(p_port);
  }
}
