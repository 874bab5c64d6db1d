/*
 * Tests how SmpAudioOutputModule.getBluetoothOutputName picks a name from the output devices that
 * the shadowed AudioManager lists. outputName installs the given devices, calls the module and
 * waits for its promise to settle.
 */
package com.brilatra.player

import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.facebook.react.StubPromise
import com.facebook.react.StubReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioOutputTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = StubReactContext(app).getNativeModule("SmpAudioOutput") as SmpAudioOutputModule

  private fun device(type: Int, name: String): AudioDeviceInfo =
      AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        // Writes the name into the device's mPort object by reflection, because the builder call
        // sets only the type.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(it, "mPort"), "mName", name)
      }

  private fun outputName(vararg outputs: AudioDeviceInfo): Any? {
    shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(outputs.toList())
    return StubPromise().also { module.getBluetoothOutputName(it) }.await().value
  }

  @Test
  fun resolvesTheFirstBluetoothOutputsTrimmedNameOrNull() {
    val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker")
    // The speaker listed first is passed over for the A2DP device, and that device's padded name
    // comes back trimmed.
    assertEquals("Buds Pro", outputName(speaker, device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "  Buds Pro ")))
    assertNull(outputName(speaker, device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "Wired")))
    // A name of spaces only trims to empty and resolves null, just as a wired output does.
    assertNull(outputName(speaker, device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "   ")))
  }
}
