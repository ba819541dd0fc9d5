/*
 * Declares an empty class with no fields or methods.
 */
package com.zenranex.videoviewsdk;

public class VidioView {
}
