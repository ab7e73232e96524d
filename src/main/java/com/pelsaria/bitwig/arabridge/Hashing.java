/*
 * SHA-256 helpers shared by the plug-in install digest and the region ids.
 */
package com.pelsaria.bitwig.arabridge;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 digests. */
final class Hashing {

    private Hashing() {}

    /** A new SHA-256 digest; every JVM provides the algorithm. */
    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SHA-256 of data as 64 lowercase hex characters. */
    static String sha256Hex(byte[] data) {
        return HexFormat.of().formatHex(sha256().digest(data));
    }
}
