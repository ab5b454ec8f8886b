// Stand-in for the crypto toolkit's helper that wipes sensitive material after use.
package com.rsa.jsafe.provider;

import java.util.Arrays;

public final class SensitiveData {
    private SensitiveData() {
    }

    /** Zeroes a byte array; keys and ciphers from the JDK hold no state reachable here, so they are left as they are. */
    public static void clear(Object data) {
        if (data instanceof byte[]) {
            Arrays.fill((byte[]) data, (byte) 0);
        } else if (data instanceof char[]) {
            Arrays.fill((char[]) data, '\0');
        }
    }
}
