/*
 * Registers the app's file picker, downloads and audio output native modules with React Native, in
 * the order AppStartTest expects their names, and adds no view managers.
 */
package com.brilatra.player

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SmpFilePickerPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          SmpFilePickerModule(reactContext),
          SmpDownloadsModule(reactContext),
          SmpAudioOutputModule(reactContext),
      )

  override fun createViewManagers(
      reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> = emptyList()
}
