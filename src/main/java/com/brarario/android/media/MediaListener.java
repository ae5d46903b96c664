package com.brarario.android.media;

/**
 * Listener that MediaSdk.setListener hands to the native engine.
 */
public interface MediaListener {
}
