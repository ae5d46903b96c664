/*
 * Declares an empty public class that has no fields or methods.
 */
package com.brarario.android.media;

public class MediaStub {
}
