// Stand-in for React Native's native library loader: under Robolectric there is no APK or native
// library folder for SoLoader.init to index, and no native library is loaded on the JVM.
package com.facebook.soloader;

import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping externalSoMapping) {}
}
