package com.brilatra.player

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

/**
 * Hosts the React Native root component registered from JavaScript as "SMP"; the string must match
 * the name used in the AppRegistry registration.
 */
class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "SMP"

  /**
   * Returns the instance of the [ReactActivityDelegate], built with [DefaultReactActivityDelegate]
   * so that Fabric follows the New Architecture setting.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          // If you opted-in for the New Architecture, we enable Fabric:
          DefaultNewArchitectureEntryPoint.fabricEnabled,
      )
}
