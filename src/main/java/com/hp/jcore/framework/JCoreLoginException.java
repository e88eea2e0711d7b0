/*
 * Remote login failure carrying a numeric code that toString maps to a short message.
 */
package com.hp.jcore.framework;

import java.rmi.RemoteException;

public class JCoreLoginException extends RemoteException
{
    public static final int UNKNOWN             = 0;
    public static final int UNAUTHORIZED        = 1;
    public static final int SERVER_LOCKED       = 2;

    private int m_code;

    public JCoreLoginException(int code)
    {
        super();
        m_code = code;
    }

    public int getFailureCode() { return m_code; }

    public String toString()
    {
        // Indexes msgs directly, so the code is expected to be one of the three constants, 0 to 2.
        String msg = msgs[m_code];
        return "JCore login exception #"+m_code+" "+msg;
    }

    private static String [] msgs = {
        "Unknown failure",
        "Login unauthorized",
        "Server locked temporarily"
    };

}
