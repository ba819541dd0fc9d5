/*
 * Null-to-empty string helper used for request bodies and returned tokens.
 */
package com.welbelor.mocaa;

class Strings {
    static String orEmpty(String str) {
        return (str != null) ? str : "";
    }
}
