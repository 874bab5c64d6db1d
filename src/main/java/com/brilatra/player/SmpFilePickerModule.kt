/*
 * Bridges the Android document picker to JavaScript through promise-based methods, returning a
 * text file's contents or an image URI that can be read later. Each picker call parks its promise
 * in one shared pending slot and launches an open-document intent tagged with a request code. The
 * result listener, registered at construction, takes that promise back, clears the slot and
 * settles it. A cancelled pick or a missing URI resolves to null rather than rejecting. A separate
 * call later decodes the image URI, re-encodes it as JPEG and returns Base64 bytes with the file's
 * display name.
 */
package com.brilatra.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream

class SmpFilePickerModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Shared by both pickers: non-null means a pick is in flight, so any second pick is rejected as
   * busy until a result arrives or the launch fails.
   */
  private var pendingPromise: Promise? = null

  private val activityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      if (requestCode != REQUEST_PICK_TEXT && requestCode != REQUEST_PICK_IMAGE) return
      // If no promise is waiting, the result is dropped.
      val promise = pendingPromise ?: return
      // Cleared before any reading, so the promise settles at most once and a new pick can start
      // even if reading throws.
      pendingPromise = null

      if (resultCode != Activity.RESULT_OK) {
        promise.resolve(null)
        return
      }

      val uri = data?.data
      if (uri == null) {
        promise.resolve(null)
        return
      }

      try {
        if (requestCode == REQUEST_PICK_IMAGE) {
          // Keeps a persistable read grant so the URI string can still be opened by readImageFile
          // after this callback returns.
          persistReadPermission(uri, data)
          promise.resolve(uri.toString())
        } else {
          promise.resolve(readText(uri))
        }
      } catch (error: Exception) {
        promise.reject("FILE_READ_FAILED", error.message, error)
      }
    }
  }

  init {
    reactContext.addActivityEventListener(activityEventListener)
  }

  override fun getName(): String {
    return "SmpFilePicker"
  }

  @ReactMethod
  fun pickTextFile(promise: Promise) {
    if (pendingPromise != null) {
      promise.reject("PICKER_BUSY", "Text file picker is already open")
      return
    }

    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity is not available")
      return
    }

    // Must be set before launching so the result listener can find it; the catch below clears it
    // again if the launch throws.
    pendingPromise = promise
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "text/*"
      // The extra MIME list also lets octet-stream files be chosen alongside text types.
      putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/plain", "text/*", "application/octet-stream"))
    }

    try {
      activity.startActivityForResult(intent, REQUEST_PICK_TEXT)
    } catch (error: Exception) {
      pendingPromise = null
      promise.reject("PICKER_OPEN_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun pickImageFile(promise: Promise) {
    if (pendingPromise != null) {
      promise.reject("PICKER_BUSY", "File picker is already open")
      return
    }

    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity is not available")
      return
    }

    pendingPromise = promise
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      // Requested so the returned intent carries grant flags that persistReadPermission can then
      // persist.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
      type = "image/*"
    }

    try {
      activity.startActivityForResult(intent, REQUEST_PICK_IMAGE)
    } catch (error: Exception) {
      pendingPromise = null
      promise.reject("PICKER_OPEN_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun readImageFile(uriString: String, promise: Promise) {
    try {
      val uri = Uri.parse(uriString)
      val bytes = readNormalizedImageBytes(uri)
      if (bytes.isEmpty()) {
        promise.reject("EMPTY_IMAGE", "Selected image is empty")
        return
      }
      // The limit is checked against the re-encoded JPEG size, not the original file size.
      if (bytes.size > MAX_IMAGE_BYTES) {
        promise.reject("IMAGE_TOO_LARGE", "Selected image is too large")
        return
      }

      val result = Arguments.createMap().apply {
        putString("dataBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
        // Always JPEG, because readNormalizedImageBytes re-encodes every decoded image.
        putString("mimeType", "image/jpeg")
        putString("fileName", getDisplayName(uri))
      }
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("IMAGE_READ_FAILED", error.message, error)
    } catch (error: OutOfMemoryError) {
      // A full-resolution decode too big for memory throws an Error, not an Exception.
      promise.reject("IMAGE_TOO_LARGE", "Selected image is too large", error)
    }
  }

  private fun readText(uri: Uri): String {
    reactContext.contentResolver.openInputStream(uri)?.use { inputStream ->
      return inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
    // Reached when openInputStream returns null, so an unopenable file looks the same as an empty
    // one.
    return ""
  }

  private fun getDisplayName(uri: Uri): String? {
    reactContext.contentResolver.query(
      uri,
      arrayOf(OpenableColumns.DISPLAY_NAME),
      null,
      null,
      null,
    )?.use { cursor ->
      if (!cursor.moveToFirst()) return null
      // getColumnIndex returns -1 when the column is absent, and that case yields null.
      val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
      return if (index >= 0) cursor.getString(index) else null
    }
    return null
  }

  private fun readNormalizedImageBytes(uri: Uri): ByteArray {
    // API 28 and later use ImageDecoder; older versions use BitmapFactory, whose null result for
    // an unreadable format becomes an exception.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val source = ImageDecoder.createSource(reactContext.contentResolver, uri)
      val bitmap = ImageDecoder.decodeBitmap(source)
      return bitmap.toJpegBytes()
    }

    reactContext.contentResolver.openInputStream(uri)?.use { inputStream ->
      val bitmap = BitmapFactory.decodeStream(inputStream)
        ?: throw IllegalArgumentException("Selected image format is unsupported")
      return bitmap.toJpegBytes()
    }

    // A null stream gives an empty array, which readImageFile rejects as EMPTY_IMAGE.
    return ByteArray(0)
  }

  private fun Bitmap.toJpegBytes(): ByteArray {
    val outputStream = ByteArrayOutputStream()
    // Quality 92 on the 0–100 JPEG scale.
    val compressed = compress(Bitmap.CompressFormat.JPEG, 92, outputStream)
    // The bitmap is recycled whether or not compression succeeded, so only the returned bytes
    // remain usable.
    recycle()
    if (!compressed) {
      throw IllegalStateException("Failed to compress image")
    }
    return outputStream.toByteArray()
  }

  private fun persistReadPermission(uri: Uri, data: Intent?) {
    val flags = data?.flags ?: return
    // Only the read bit is kept. If the result intent lacks it, nothing is persisted.
    val readFlag = flags and Intent.FLAG_GRANT_READ_URI_PERMISSION
    if (readFlag == 0) return
    reactContext.contentResolver.takePersistableUriPermission(uri, readFlag)
  }

  companion object {
    private const val REQUEST_PICK_TEXT = 24011
    private const val REQUEST_PICK_IMAGE = 24012
    /**
     * Byte limit on the encoded JPEG; Base64 grows 7,500,000 bytes to about 10,000,000 characters.
     */
    private const val MAX_IMAGE_BYTES = 7_500_000
  }
}
