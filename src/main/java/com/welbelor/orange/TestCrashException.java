/*
 * Unchecked exception with a fixed message, thrown by OrangeSDK.forceCrashException to cause a
 * test crash.
 */
package com.welbelor.orange;

public class TestCrashException extends RuntimeException {
    public TestCrashException(){
        super("Orange test crash exception");
    }
}
