// Stand-in for React Native's PromiseImpl, which hands a call's result to JavaScript through JNI:
// records how the call settles and lets the caller wait for it.
package com.facebook.react

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class StubPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  /** The rejection's code, or null while the promise is pending or once it resolved. */
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  /** Waits for the call to settle; fails when it has not within the timeout. */
  fun await(seconds: Long = 30): StubPromise {
    check(settled.await(seconds, TimeUnit.SECONDS)) { "the promise did not settle in $seconds s" }
    return this
  }

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  /**
   * userInfo is dropped here, while React Native's PromiseImpl hands it to JavaScript with the
   * error.
   */
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    this.code = code ?: "EUNSPECIFIED"
    this.message = message ?: throwable?.message
    settled.countDown()
  }

  override fun reject(code: String, message: String?) = reject(code, message, null, null)

  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) =
      reject(code, message, throwable, null)

  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)

  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)

  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)

  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) =
      reject(code, null, throwable, userInfo)

  override fun reject(code: String, message: String?, userInfo: WritableMap) =
      reject(code, message, null, userInfo)

  @Deprecated("React Native's own deprecation") override fun reject(message: String) =
      reject(null, message, null, null)
}
