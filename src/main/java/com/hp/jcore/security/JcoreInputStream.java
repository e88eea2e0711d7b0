package com.hp.jcore.security;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

//=============================================================================
// JcoreInputStream
//
/**
 * Wrapper for InputStream that provides "secure" streaming.
 * The term secure is used loosely: it is similar to scrambling text,
 * but it does not provide encryption or complete protection.
 * Each byte read is XORed with the next byte of the negotiated key.
 */
public class JcoreInputStream extends FilterInputStream
{
  //---------------------------------------------------------------------------
  // Constructor
  //
  public JcoreInputStream(InputStream in, byte[] key)
  {
    super(in);

    m_key = key;
  }


  //---------------------------------------------------------------------------
  // Public Methods
  //
  public int read() throws IOException
  {
    int b;
    if ((b=in.read())!=-1)
	{ b = (b ^ getKey())&0xff; }
    return b;
  }


  public int read(byte[] b, int off, int len) throws IOException
  {
    int count = 0;
    int tmp = in.read(b, off, len);
    if (tmp <= 0){ return tmp; }
    for (count = 0; count < tmp; count++)
	{ b[off+count] = (byte)((b[off+count] ^ getKey()) & 0xff); }
    return count;
  }


  //---------------------------------------------------------------------------
  // Protected, Package, & Private Members
  //
  private byte[] m_key = null;


  //---------------------------------------------------------------------------
  // Support
  //
  private int index = 0;
  private byte getKey()
  {
    index %= m_key.length;
    return (byte)(m_key[index++] & 0xff);
  }
}
