// Stand-in for the crypto toolkit's base64 codec: hands on to java.util.Base64.
package com.rsa.tools.base64;

import java.util.Base64;

public final class Base64Simple {
    private Base64Simple() {
    }

    public static String encode(byte[] data) throws Base64Exception {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) throws Base64Exception {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new Base64Exception("Not base64: " + text, e);
        }
    }
}
