/*
 * Sets up the React Native host for the app process: the autolinked packages plus the file-picker
 * package, "index" as the JavaScript entry module, Hermes on, and developer support and the new
 * architecture off. The reactHost getter calls getDefaultReactHost with that reactNativeHost on
 * every read, and onCreate initialises SoLoader once the base Application has been created.
 */
package com.brilatra.player

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // The manual package is appended to the autolinked list, so its modules sit alongside
        // whatever autolinking provides.
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // Packages that cannot be autolinked yet can be added manually here
              add(SmpFilePickerPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader is initialised here, with the merged library mapping, so that native libraries can
    // be found once React Native starts loading them.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
