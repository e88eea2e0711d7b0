package com.hp.jcore.security;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//=============================================================================
// JcoreOutputStream
//
/**
 * Wrapper for OutputStream that provides "secure" streaming.
 * The term secure is used loosely: it is similar to scrambling text,
 * but it does not provide encryption or complete protection.
 * Each byte written is XORed with the next byte of the negotiated key.
 */
public class JcoreOutputStream extends FilterOutputStream
{
  //---------------------------------------------------------------------------
  // Constructor
  //
    final boolean m_debug = false;
  public JcoreOutputStream(OutputStream out, byte[] key)
  {
    super(out);

    m_key = key;
  }


  //---------------------------------------------------------------------------
  // Public Methods
  //
  public void write(int b) throws IOException
  {
    out.write(b ^ getKey() );
    totalBytes++;
    out.flush();
  }


  public void write(byte[] b, int off, int len) throws IOException
  {
    totalBytes += len;
    // scrambled into a copy, so the caller's array is left as it was
    byte[] s = new byte[len];
    for (int i = 0; i < len; i++)
	{ s[i] = (byte)((b[off+i] ^ getKey()) & 0xff); }
    out.write(s, 0, len);
  }


  //---------------------------------------------------------------------------
  // Protected, Package, & Private Members
  //
  private byte[] m_key=null ;


  //---------------------------------------------------------------------------
  // Support
  //
  private int index = 0;
  private byte getKey()
  {
    index %= m_key.length;
    return (byte)(m_key[index++] & 0xff);
  }


  //---------------------------------------------------------------------------
  // Debug
  //
  private long totalBytes = 0;


}
