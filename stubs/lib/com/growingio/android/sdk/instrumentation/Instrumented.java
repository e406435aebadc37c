// Stand-in for the GrowingIO analytics SDK: marker for instrumented classes and methods.
package com.growingio.android.sdk.instrumentation;

public @interface Instrumented {
}
