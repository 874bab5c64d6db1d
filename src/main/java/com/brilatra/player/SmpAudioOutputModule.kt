/*
 * Exposes one promise-based JavaScript method that reports the product name of the first Bluetooth
 * audio output device, or null. It asks AudioManager for all outputs, picks the first one that
 * isBluetoothAudioDevice accepts, and trims its name. Every failure path resolves null rather than
 * rejecting, so the JavaScript side never needs a catch.
 */
package com.brilatra.player

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SmpAudioOutputModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "SmpAudioOutput"

  @ReactMethod
  fun getBluetoothOutputName(promise: Promise) {
    try {
      val audioManager = reactContext
        .getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      if (audioManager == null) {
        promise.resolve(null)
        return
      }

      val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      // Only the first match counts; if both a classic and an LE device are listed, whichever
      // AudioManager returns first wins.
      val bluetoothOutput = devices.firstOrNull { device -> isBluetoothAudioDevice(device) }
      // A device whose name is blank after trimming is reported as null, so an empty string never
      // reaches JavaScript.
      val name = bluetoothOutput?.productName?.toString()?.trim()
      promise.resolve(if (name.isNullOrEmpty()) null else name)
    } catch (_: SecurityException) {
      promise.resolve(null)
    } catch (_: Throwable) {
      promise.resolve(null)
    }
  }

  /**
   * Classic A2DP and SCO outputs match on every API level, while the LE Audio types are checked
   * only from Android 12 on.
   */
  private fun isBluetoothAudioDevice(device: AudioDeviceInfo): Boolean {
    val type = device.type
    if (
      type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
      type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
    ) {
      return true
    }

    // LE Audio (Android 12+)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (
        type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
        type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
        type == AudioDeviceInfo.TYPE_BLE_BROADCAST
      ) {
        return true
      }
    }

    return false
  }
}
