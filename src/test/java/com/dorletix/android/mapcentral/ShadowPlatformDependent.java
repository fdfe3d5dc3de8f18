package com.dorletix.android.mapcentral;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava's PlatformDependent initialises android.os.Build$VERSION through the system class loader,
 * where android-all's classes have no natives, so the first Rx scheduler or observeOn in a test
 * fails. Skipping its static initialiser leaves it at "not Android" (API 0), as on any JVM.
 * Registered for every test in robolectric.properties.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowPlatformDependent {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
