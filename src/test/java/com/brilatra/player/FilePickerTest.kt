/*
 * Tests SmpFilePickerModule's two pickers and its image reader. pick starts a picker through the
 * module and checks the ACTION_OPEN_DOCUMENT intent, MIME type and request code that the activity
 * started. It then feeds a result back through StubReactContext.onActivityResult as React Native
 * would: OK when there is an answer, cancelled when there is none. ImageProvider stands in for a
 * document provider, so readImageFile can query a display name and open a real PNG.
 */
package com.brilatra.player

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import com.facebook.react.StubPromise
import com.facebook.react.StubReactContext
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A document provider that serves one picked image under its display name. */
class ImageProvider : ContentProvider() {
  override fun onCreate() = true
  override fun getType(uri: Uri) = "image/png"
  /**
   * Serves cacheDir/cover.png for any URI, so that file must be written before the provider is
   * read.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(File(context!!.cacheDir, "cover.png"), ParcelFileDescriptor.MODE_READ_ONLY)
  /**
   * Answers every query with one row that holds only the display name, whatever projection is
   * asked for.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("Cover.png")) }
  /**
   * Writes are not supported: insert gives null, and update and delete report 0 rows.
   */
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class FilePickerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val context = StubReactContext(app).apply { onHostResume(activity) }
  private val module = context.getNativeModule("SmpFilePicker") as SmpFilePickerModule

  /** Opens a picker and answers it as the system document picker would, through the context. */
  private fun pick(open: (StubPromise) -> Unit, request: Int, type: String, answer: Intent?): StubPromise {
    val promise = StubPromise().also(open)
    // The started intent is read before answering, and onActivityResult then settles the module's
    // pending promise.
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
    assertEquals(type, started.intent.type)
    assertEquals(request, started.requestCode)
    val result = if (answer != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
    context.onActivityResult(activity, request, result, answer)
    return promise.await()
  }

  @Test
  fun pickTextFileResolvesTheFilesText() {
    val text = "Привет, мир\nHello, world\n"
    val file = File(app.cacheDir, "notes.txt").apply { writeText(text) }
    assertEquals(text, pick(module::pickTextFile, 24011, "text/*", Intent().setData(Uri.fromFile(file))).value)
  }

  @Test
  fun pickImageFileResolvesTheUriAndKeepsReadPermission() {
    val uri = Uri.parse("content://com.brilatra.test.images/cover")
    val answer = Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    assertEquals(uri.toString(), pick(module::pickImageFile, 24012, "image/*", answer).value)
    // The read grant in the answer is kept as a persisted permission on exactly that URI.
    assertEquals(uri, app.contentResolver.persistedUriPermissions.single().uri)
  }

  @Test
  fun readImageFileReencodesAsJpegWithTheDisplayName() {
    File(app.cacheDir, "cover.png").outputStream().use {
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
          .compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    // Registers ImageProvider under the authority that the content URI below names.
    Robolectric.setupContentProvider(ImageProvider::class.java, "com.brilatra.test.images")

    val result = StubPromise().also { module.readImageFile("content://com.brilatra.test.images/cover", it) }
        .await().value as ReadableMap
    val jpeg = Base64.decode(result.getString("dataBase64"), Base64.DEFAULT)
    // JPEG data starts with FF D8, which shows the PNG was re-encoded rather than passed through.
    assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
    assertEquals("image/jpeg", result.getString("mimeType"))
    assertEquals("Cover.png", result.getString("fileName"))
  }

  @Test
  fun busyCancelledMissingActivityAndUnreadableImage() {
    val cancelled = pick({
      module.pickTextFile(it)
      // While the text picker is still waiting, a second pick is rejected with PICKER_BUSY.
      assertEquals("PICKER_BUSY", StubPromise().also(module::pickImageFile).await().code)
    }, 24011, "text/*", null)
    // A cancelled pick resolves null rather than rejecting.
    assertNull(cancelled.value)
    assertNull(cancelled.code)

    // This context never had onHostResume, so it has no current activity to start a picker from.
    val withoutActivity = StubReactContext(app).getNativeModule("SmpFilePicker") as SmpFilePickerModule
    assertEquals("NO_ACTIVITY", StubPromise().also(withoutActivity::pickTextFile).await().code)

    val notAnImage = Uri.fromFile(File(app.cacheDir, "notes.txt").apply { writeText("not an image") })
    // A text file that does not decode as an image rejects with IMAGE_READ_FAILED.
    assertEquals("IMAGE_READ_FAILED", StubPromise().also { module.readImageFile(notAnImage.toString(), it) }.await().code)
  }
}
