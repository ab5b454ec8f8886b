// Stand-in for the crypto toolkit's base64 error: thrown when text is not valid base64.
package com.rsa.tools.base64;

public class Base64Exception extends Exception {
    public Base64Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
