// Stand-in for React Native's JavaScript side and its start-up step, which need React Native's
// native runtime: a ReactApplicationContext that asks the app's ReactNativeHost for its packages,
// creates their native modules as React Native does at start, and records each event that a
// module emits to JavaScript.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class StubReactContext(application: Application) : ReactApplicationContext(application) {
  /** Each event emitted through RCTDeviceEventEmitter, as (event name, data). */
  val events: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()

  /**
   * The modules of every package but BaseReactPackages, whose modules React Native makes lazily
   * when JavaScript first asks for one by name; none of those is called here.
   */
  val modules: List<NativeModule> =
      (application as ReactApplication)
          .reactNativeHost
          .packages
          .filterNot { it is BaseReactPackage }
          .flatMap { it.createNativeModules(this) }

  /**
   * Every call returns null and only emit calls are recorded, while React Native forwards each
   * call to JavaScript.
   */
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      jsInterface.cast(
          Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            if (method.name == "emit") events.add(args[0] as String to args[1])
            null
          })

  override fun getNativeModule(moduleName: String): NativeModule? =
      modules.firstOrNull { it.name == moduleName }

  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
      modules.filterIsInstance(nativeModuleInterface).firstOrNull()

  override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>): Boolean =
      getNativeModule(nativeModuleInterface) != null

  override fun getNativeModules(): Collection<NativeModule> = modules

  override fun handleException(e: Exception): Unit = throw e

  @Deprecated("React Native's own deprecation") override fun hasActiveCatalystInstance(): Boolean = false

  override fun hasActiveReactInstance(): Boolean = false

  @Deprecated("React Native's own deprecation") override fun hasCatalystInstance(): Boolean = false

  override fun hasReactInstance(): Boolean = false

  @Deprecated("React Native's own deprecation") override fun isBridgeless(): Boolean = false

  override fun destroy() {}

  override fun getCatalystInstance() = throw UnsupportedOperationException("no JavaScript engine")

  override fun getJavaScriptContextHolder() = throw UnsupportedOperationException("no JavaScript engine")

  override fun getJSCallInvokerHolder() = throw UnsupportedOperationException("no JavaScript engine")

  override fun getFabricUIManager() = throw UnsupportedOperationException("no JavaScript engine")

  override fun getSourceURL() = throw UnsupportedOperationException("no JavaScript engine")

  override fun registerSegment(segmentId: Int, path: String, callback: Callback) =
      throw UnsupportedOperationException("no JavaScript engine")
}
