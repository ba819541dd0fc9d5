/*
 * Replaces BitmapFactory's stream decoding inside Robolectric so that a null stream yields null,
 * while any other stream goes to ShadowBitmapFactory's own decode unchanged.
 */
package com.welbelor.mt.google;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/**
 * Android's BitmapFactory.decodeStream returns null for a null stream; Robolectric's (legacy graphics)
 * hands the null to ImageIO, which throws IllegalArgumentException. This answers null as a device does
 * and leaves every other decode to Robolectric. Named in robolectric.properties, so every test class
 * keeps the one sandbox.
 */
@Implements(BitmapFactory.class)
public class ShadowDecodeNullStream extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeStream(InputStream is) {
        // The one-argument form forwards to the three-argument one, so both overloads share the
        // single null check.
        return decodeStream(is, null, null);
    }

    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        // Naming ShadowBitmapFactory calls the superclass's static decode, not this shadow's, so
        // the call does not recurse.
        return is == null ? null : ShadowBitmapFactory.decodeStream(is, outPadding, opts);
    }
}
