/*
 * Checks under Robolectric that the app object is a MainApplication, that its packages yield
 * exactly the three native modules in that order, and that the launcher intent resolves to
 * MainActivity.
 */
package com.brilatra.player

import android.content.Intent
import com.facebook.react.StubReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsWithItsNativeModulesAndLauncherActivity() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)

    val names = StubReactContext(app).modules.map { it.name }
    assertEquals(listOf("SmpFilePicker", "SmpDownloads", "SmpAudioOutput"), names)

    // setPackage keeps the resolution to this app's own activities.
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val resolved = app.packageManager.resolveActivity(launcher, 0)
    assertEquals(MainActivity::class.java.name, resolved?.activityInfo?.name)
  }
}
