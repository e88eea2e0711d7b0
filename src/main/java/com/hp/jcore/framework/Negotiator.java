package com.hp.jcore.framework;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the pass phrase a client sends at login.
 */
public class Negotiator
{
    private ClientFramework m_framework;

    public Negotiator(ClientFramework framework)
    {
        m_framework = framework;
    }

    /**
     * The pass phrase of a client without a PASSWORD: the encrypted empty one.
     */
    public byte[] getPassPhrase()
    {
        return createEncryptedPassPhrase("");
    }

    /**
     * A one-way digest of the password, so no password is held or sent in clear.
     */
    public static byte[] createEncryptedPassPhrase(String password)
    {
        try {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
