/*
 * Downloads tracks into the app's private offline_tracks folder and drives one shared progress
 * notification for batch downloads. download streams a URL on its own thread into a .tmp file,
 * sends throttled SmpDownloadProgress events to JavaScript, then moves the file into place and
 * resolves with its file URI and size. exists and remove accept either that URI or a plain path.
 * updateDownloadNotification and finishDownloadNotification post under the same notification id,
 * so each call replaces the previous notification, and hideDownloadNotification removes it.
 */
package com.brilatra.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class SmpDownloadsModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    private val notificationChannelId = "smp_downloads"
    private val notificationId = 5201

    override fun getName(): String = "SmpDownloads"

    /**
     * The folder is created on demand, so every caller may assume it exists.
     */
    private fun offlineDir(): File {
        val dir = File(reactContext.filesDir, "offline_tracks")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Any character outside letters, digits, dot, underscore and hyphen becomes "_", and the
     * result is capped at 96 characters, so "My Song!" becomes "My_Song_". Only a blank name falls
     * back to "track".
     */
    private fun safeFileName(value: String): String =
        value
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .take(96)
            .ifBlank { "track" }

    private fun notificationManager(): NotificationManager =
        reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Channels exist only from Android O, so older versions skip this; the channel is silenced and
     * created again on each notification call.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            notificationChannelId,
            "SMP downloads",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setSound(null, null)
        }
        notificationManager().createNotificationChannel(channel)
    }

    private fun buildNotification(
        title: String,
        text: String,
        done: Int,
        total: Int,
        ongoing: Boolean,
    ): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(reactContext, notificationChannelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(reactContext)
        }

        // A negative total becomes 0, which skips the progress bar. done is held at 0 or more, and
        // the bar is then capped at total: with total 10 and done 12 the bar shows 10 of 10.
        val safeTotal = total.coerceAtLeast(0)
        val safeDone = done.coerceIn(0, safeTotal.coerceAtLeast(done))

        builder
            .setSmallIcon(R.drawable.ic_notification_smp)
            .setColor(0xFF2D1F4A.toInt())
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)

        if (safeTotal > 0) {
            builder.setProgress(safeTotal, safeDone.coerceAtMost(safeTotal), false)
        }

        return builder.build()
    }

    /**
     * contentLength is -1 when the server sends no length, in which case progress is reported as
     * 0.0 while bytesWritten still grows.
     */
    private fun emitProgress(downloadId: String, bytesWritten: Long, contentLength: Long) {
        val params = Arguments.createMap().apply {
            putString("downloadId", downloadId)
            putDouble("bytesWritten", bytesWritten.toDouble())
            putDouble("contentLength", contentLength.toDouble())
            putDouble("progress", if (contentLength > 0) bytesWritten.toDouble() / contentLength.toDouble() else 0.0)
        }
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("SmpDownloadProgress", params)
    }

    @ReactMethod
    fun download(
        url: String,
        fileName: String,
        extension: String,
        downloadId: String,
        promise: Promise,
    ) {
        // Work runs on a new thread so the blocking network and file I/O stay off the thread that
        // calls the module; the promise is settled from that thread.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                // A blank extension defaults to "bin"; the extension is sanitised and capped at 8
                // characters, so "m4a?x=1" becomes "m4a_x_1".
                val ext = safeFileName(extension.ifBlank { "bin" }).take(8)
                val target = File(offlineDir(), "${safeFileName(fileName)}.$ext")
                // Writing to a temporary file first means that the target path only ever holds a
                // file that was written to the end.
                val temp = File(offlineDir(), "${target.name}.tmp")
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "*/*")
                    setRequestProperty("User-Agent", "Mozilla/5.0")
                }
                connection = conn
                val code = conn.responseCode
                // Any non-2xx status rejects with the code in the message, and no file is written.
                if (code !in 200..299) {
                    throw IllegalStateException("Download failed with HTTP $code")
                }

                val contentLength = conn.contentLengthLong
                var bytesWritten = 0L
                var lastProgressEmitAt = 0L
                conn.inputStream.use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            bytesWritten += read
                            val now = System.currentTimeMillis()
                            // Events are sent at most once every 250 ms; lastProgressEmitAt starts
                            // at 0, so the first chunk always produces one.
                            if (now - lastProgressEmitAt >= 250L) {
                                emitProgress(downloadId, bytesWritten, contentLength)
                                lastProgressEmitAt = now
                            }
                        }
                    }
                }
                // One last event after the loop reports the final byte count even if the last
                // chunk fell inside the 250 ms window.
                emitProgress(downloadId, bytesWritten, contentLength)

                if (target.exists()) target.delete()
                // The old target is deleted first; if the rename still fails, the data is copied
                // over and the temporary file removed.
                if (!temp.renameTo(target)) {
                    temp.copyTo(target, overwrite = true)
                    temp.delete()
                }

                val result = Arguments.createMap().apply {
                    putString("path", Uri.fromFile(target).toString())
                    putDouble("size", target.length().toDouble())
                }
                promise.resolve(result)
            } catch (error: Exception) {
                // Every failure, including a bad URL, timeout or file error, rejects with the
                // DOWNLOAD_FAILED code.
                promise.reject("DOWNLOAD_FAILED", error.message, error)
            } finally {
                // The connection is released whether the download succeeded or failed.
                connection?.disconnect()
            }
        }.start()
    }

    @ReactMethod
    fun exists(path: String, promise: Promise) {
        try {
            // For a file URI this takes its path part; a plain path parses with no scheme and
            // keeps its path, and the raw string is used only when the parse gives no path.
            val filePath = Uri.parse(path).path ?: path
            promise.resolve(File(filePath).exists())
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun remove(path: String, promise: Promise) {
        try {
            val filePath = Uri.parse(path).path ?: path
            val file = File(filePath)
            // The promise resolves null whether or not a file was there or deleted; only a thrown
            // exception rejects.
            if (file.exists()) file.delete()
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("REMOVE_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun requestNotificationPermission(promise: Promise) {
        try {
            // Below Android 13 there is no runtime notification permission, so true is returned at
            // once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                promise.resolve(true)
                return
            }

            val granted = reactContext.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            if (granted) {
                promise.resolve(true)
                return
            }

            // When permission is missing, the system request is started if an activity is present,
            // and false is returned at once without waiting for the user's answer, so a later call
            // is needed to see the result.
            val activity = currentActivity
            if (activity != null) {
                activity.requestPermissions(
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    5202,
                )
            }
            promise.resolve(false)
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun updateDownloadNotification(done: Int, total: Int, currentTitle: String, promise: Promise) {
        try {
            ensureNotificationChannel()
            // The text is "done/total", with the current title appended after a dot when one is
            // given, for example "3/10 · Song".
            val text = if (currentTitle.isBlank()) {
                "$done/$total"
            } else {
                "$done/$total · $currentTitle"
            }
            // The notification is ongoing, and setOnlyAlertOnce keeps repeated updates from
            // alerting again.
            notificationManager().notify(
                notificationId,
                buildNotification("Скачивание треков", text, done, total, true),
            )
            promise.resolve(null)
        } catch (_: Exception) {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun finishDownloadNotification(done: Int, total: Int, failed: Int, promise: Promise) {
        try {
            ensureNotificationChannel()
            val text = if (failed > 0) {
                "Скачано: $done/$total · Ошибок: $failed"
            } else {
                "Скачано: $done/$total"
            }
            // total is passed as done, so the bar is shown full, and the notification is no longer
            // ongoing, so the user can dismiss it.
            notificationManager().notify(
                notificationId,
                buildNotification("Скачивание завершено", text, total, total, false),
            )
            promise.resolve(null)
        } catch (_: Exception) {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun hideDownloadNotification(promise: Promise) {
        try {
            notificationManager().cancel(notificationId)
            promise.resolve(null)
        } catch (_: Exception) {
            promise.resolve(null)
        }
    }

    /**
     * This method and removeListeners exist so that a JavaScript NativeEventEmitter built on this
     * module can call them; they keep no state, and events are emitted whether or not listeners
     * are registered.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}
}
