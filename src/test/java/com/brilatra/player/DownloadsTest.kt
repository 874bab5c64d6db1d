/*
 * Tests SmpDownloadsModule against a local HTTP server that serves a fixed 200,000-byte track at
 * /track.mp3 and a 404 for any other path. Each helper calls a module method with a StubPromise
 * and blocks until the promise settles. Events reach the test through StubReactContext.events, and
 * notifications through the shadowed NotificationManager. The tests cover file naming and
 * contents, progress events, HTTP errors, exists and remove by URI or by path, the notification
 * permission request, and the single download notification.
 */
package com.brilatra.player

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import com.facebook.react.StubPromise
import com.facebook.react.StubReactContext
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val context = StubReactContext(app).apply { onHostResume(activity) }
  private val module = context.getNativeModule("SmpDownloads") as SmpDownloadsModule
  /**
   * The bytes count from 0 to 250 and then repeat, so a dropped or shifted chunk makes
   * assertArrayEquals fail.
   */
  private val track = ByteArray(200_000) { (it % 251).toByte() }
  /**
   * Port 0 lets the system pick a free port, and download reads it back from server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val found = exchange.requestURI.path == "/track.mp3"
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders(if (found) 200 else 404, if (found) track.size.toLong() else -1)
      if (found) exchange.responseBody.write(track)
      exchange.close()
    }
    start()
  }

  /**
   * Stops the server after each test so that it no longer listens.
   */
  @After fun stopServer() = server.stop(0)

  private fun download(path: String, fileName: String, extension: String) =
      StubPromise().also {
        // "d1" is the download id that the progress events echo back.
        module.download("http://127.0.0.1:${server.address.port}$path", fileName, extension, "d1", it)
      }.await()

  private fun call(method: (StubPromise) -> Unit) = StubPromise().also(method).await().value

  @Test
  fun downloadWritesTheSafelyNamedFileAndReportsProgress() {
    val result = download("/track.mp3", "My Song!", "mp3").value as ReadableMap
    // In the expected name, the space and the exclamation mark in "My Song!" each become an
    // underscore, and the file lands under offline_tracks in filesDir.
    val file = File(app.filesDir, "offline_tracks/My_Song_.mp3")
    assertEquals(Uri.fromFile(file).toString(), result.getString("path"))
    assertEquals(track.size.toDouble(), result.getDouble("size"), 0.0)
    assertArrayEquals(track, file.readBytes())

    // The final progress event reports the full length as both written and expected, so its
    // progress is 1.0.
    val last = context.events.last()
    assertEquals("SmpDownloadProgress", last.first)
    val progress = last.second as ReadableMap
    assertEquals("d1", progress.getString("downloadId"))
    assertEquals(track.size.toDouble(), progress.getDouble("bytesWritten"), 0.0)
    assertEquals(track.size.toDouble(), progress.getDouble("contentLength"), 0.0)
    assertEquals(1.0, progress.getDouble("progress"), 0.0)
  }

  @Test
  fun blankExtensionGivesBinAndHttpErrorsReject() {
    // An empty extension makes the file Song.bin.
    download("/track.mp3", "Song", "")
    assertTrue(File(app.filesDir, "offline_tracks/Song.bin").exists())

    // The server's 404 rejects with DOWNLOAD_FAILED, and the message carries the status.
    val missing = download("/missing.mp3", "Gone", "mp3")
    assertEquals("DOWNLOAD_FAILED", missing.code)
    assertEquals("Download failed with HTTP 404", missing.message)
  }

  @Test
  fun existsAndRemoveTakeTheUriOrThePlainPath() {
    val file = File(app.filesDir, "offline_tracks/a.mp3").apply { parentFile!!.mkdirs(); writeText("x") }
    val uri = Uri.fromFile(file).toString()
    assertEquals(true, call { module.exists(uri, it) })
    assertEquals(true, call { module.exists(file.path, it) })
    call { module.remove(uri, it) }
    assertFalse(file.exists())
    assertEquals(false, call { module.exists(file.path, it) })
    // Removing a file that is already gone still settles without a rejection code.
    assertEquals(null, StubPromise().also { module.remove(file.path, it) }.await().code)
  }

  @Test
  fun notificationPermissionIsAskedForUntilGranted() {
    // Without the permission, the call resolves false and asks for it with request code 5202. Once
    // the permission is granted, the call resolves true.
    assertEquals(false, call { module.requestNotificationPermission(it) })
    assertEquals(5202, shadowOf(activity).lastRequestedPermission.requestCode)

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(true, call { module.requestNotificationPermission(it) })
  }

  @Test
  fun oneNotificationShowsProgressThenTheResultThenHides() {
    val manager = app.getSystemService(NotificationManager::class.java)!!
    // Every state uses the same notification, id 5201, and single() fails if a second one appears.
    fun shown(): Notification = manager.activeNotifications.single().also { assertEquals(5201, it.id) }.notification
    fun text() = shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    call { module.updateDownloadNotification(2, 5, "Title", it) }
    val progress = shown()
    assertEquals("smp_downloads", progress.channelId)
    assertTrue(progress.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals("2/5 · Title", text())
    assertEquals(2, progress.extras.getInt(Notification.EXTRA_PROGRESS))
    assertEquals(5, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    assertEquals(R.drawable.ic_notification_smp, progress.smallIcon.resId)
    assertNotNull(progress.smallIcon.loadDrawable(app))
    // A title of only spaces leaves just the count in the text.
    call { module.updateDownloadNotification(2, 5, " ", it) }
    assertEquals("2/5", text())

    // Finishing clears the ongoing flag. The error part appears with 1 error and is left out with
    // 0.
    call { module.finishDownloadNotification(5, 5, 1, it) }
    assertTrue(shown().flags and Notification.FLAG_ONGOING_EVENT == 0)
    assertEquals("Скачано: 5/5 · Ошибок: 1", text())
    call { module.finishDownloadNotification(5, 5, 0, it) }
    assertEquals("Скачано: 5/5", text())

    call { module.hideDownloadNotification(it) }
    assertTrue(manager.activeNotifications.isEmpty())
  }
}
