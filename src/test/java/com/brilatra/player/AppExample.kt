package com.brilatra.player

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.facebook.react.StubPromise
import com.facebook.react.StubReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: plays React Native's JavaScript side, which cannot run here, and nothing
 * more. Not a test (Surefire's default patterns skip it); run it with
 * `mvn -q test -Dtest=AppExample -Dcall="Module.method arg ...; ..." [-Dpick=FILE]`.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val context = StubReactContext(app).apply { onHostResume(activity) }
    val notifications = app.getSystemService(NotificationManager::class.java)!!
    var last = ""

    // Calls are separated by semicolons and blank ones are dropped, so an unset property runs
    // nothing.
    for (call in System.getProperty("call", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
      // Words are split at spaces; "a quoted text" is one word, "" an empty one, and @last what the
      // call before resolved (the path of a download).
      val words = Regex("\"([^\"]*)\"|\\S+").findAll(call)
          .map { it.groups[1]?.value ?: it.value.replace("@last", last) }.toList()
      // A first word without a dot fails here, because it splits into fewer than two parts.
      val (moduleName, methodName) = words[0].split(".")
      val module = context.getNativeModule(moduleName) ?: error("no native module $moduleName")
      // Throws when no @ReactMethod has this name; with overloads, the first one found is taken.
      val method = module.javaClass.methods.first {
        it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
      }
      // zip stops at the shorter list, so extra words are dropped and too few make invoke fail.
      // Only Int parameters are converted; every other one gets the word as a String.
      val args: List<Any> = words.drop(1).zip(method.parameterTypes) { word, type ->
        if (type == Int::class.javaPrimitiveType) word.toInt() else word
      }
      val eventsBefore = context.events.size
      val promise = StubPromise()
      // The promise comes after the words, so it fills the method's last parameter.
      method.invoke(module, *args.toTypedArray(), promise)

      // The system document picker answers through the context, as React Native hands it on.
      shadowOf(activity).nextStartedActivityForResult?.let { started ->
        val pick = System.getProperty("pick")
        // Without -Dpick, the picker is answered as cancelled.
        val data = pick?.let {
          Intent().setData(Uri.fromFile(File(it).absoluteFile)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val result = if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
        context.onActivityResult(activity, started.requestCode, result, data)
      }

      // Fails when the call has not settled within 30 s.
      promise.await()
      // @last keeps its old value when a call settles with neither a string nor a map holding a
      // path.
      when (val value = promise.value) {
        is String -> last = value
        is ReadableMap -> last = value.getString("path") ?: last
      }
      println(call)
      println(if (promise.code == null) "  resolved: ${promise.value}" else "  rejected ${promise.code}: ${promise.message}")
      context.events.drop(eventsBefore).forEach { (name, data) -> println("  event $name $data") }
      notifications.activeNotifications.forEach {
        val extras = it.notification.extras
        println(
            "  notification ${it.id} [${it.notification.channelId}] ongoing=${it.isOngoing} " +
                "\"${extras.getCharSequence(Notification.EXTRA_TITLE)}\" \"${extras.getCharSequence(Notification.EXTRA_TEXT)}\" " +
                "progress ${extras.getInt(Notification.EXTRA_PROGRESS)}/${extras.getInt(Notification.EXTRA_PROGRESS_MAX)}")
      }
    }
  }
}
