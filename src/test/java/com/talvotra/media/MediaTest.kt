/*
 * Runs media sending and receiving end to end under Robolectric. Images, videos and documents are
 * sent through FlyMessenger and uploaded by MediaUploadService. They are stored on ChatServer,
 * then fetched again for the receiver by MediaDownloadService. The @Before step builds both
 * services and records every progress callback. For failing, slow or cancelled transfers, a test
 * points a service's apiCalls at a local HttpServer built by server(), whose gate holds the answer
 * so a cancel can land mid-request. @After stops every server that was started.
 */
package com.talvotra.media

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Looper
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.exception.FlyException
import com.contus.flynetwork.ApiCalls
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.sun.net.httpserver.HttpServer
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyMessenger
import com.talvotra.api.SendMessageListener
import com.talvotra.api.chat.MessageEventsListener
import com.talvotra.api.models.ChatMessage
import com.talvotra.api.models.MediaChatMessage
import com.talvotra.models.MediaDownloadSettingsModel
import com.talvotra.test.SdkTest
import com.talvotra.utils.FilePathUtils
import com.talvotra.utils.SettingsUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.util.ReflectionHelpers
import retrofit2.Retrofit
import standin.ChatServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Native graphics mode makes Bitmap compress and decode produce real image bytes, which the tests
 * compare.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest : SdkTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so a test can swap the service's apiCalls for a local server.
     */
    private lateinit var uploads: MediaUploadService
    private lateinit var downloads: MediaDownloadService
    /**
     * Every progress percentage reported during the test, across all messages, in arrival order.
     */
    private val progress = ArrayList<Int>()
    private val servers = ArrayList<HttpServer>()

    /** Android's part: binding to a media service creates it and hands over its binder. */
    @Before
    fun serveMediaServices() {
        uploads = serveService(MediaUploadService::class.java)
        downloads = serveService(MediaDownloadService::class.java)
        ChatEventsManager.setupMessageEventListener(object : MessageEventsListener {
            override fun onUploadDownloadProgressChanged(messageId: String, progressPercentage: Int) { progress.add(progressPercentage) }
            override fun showOrUpdateOrCancelNotification(jid: String, chatMessage: ChatMessage?) {}
        })
    }

    @After
    fun stopTestServers() = servers.forEach { it.stop(0) }

    private fun image(name: String): File = File(app.cacheDir, name).apply {
        val bm = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        // OR-ing with 0xff000000 sets the alpha byte, so every pixel is opaque while the colour
        // changes with x and y, e.g. pixel (1, 0) gets 7919 or 0xff000000.
        for (x in 0 until 300) for (y in 0 until 200) bm.setPixel(x, y, (x * 7919 + y * 104729) or 0xff000000.toInt())
        // Quality is 100, and the format follows the name: "photo.png" is written as PNG, and any
        // other extension as JPEG.
        outputStream().use { bm.compress(if (extension == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it) }
    }

    /**
     * Byte i holds (i * 31) truncated to a byte, e.g. i = 9 gives 279, stored as 23.
     */
    private fun file(name: String, size: Int = 30_000) = File(app.cacheDir, name).apply { writeBytes(ByteArray(size) { (it * 31).toByte() }) }

    /**
     * Picks the send call from the file's extension and returns the id of the message the listener
     * reports; a null message fails the test through the AssertionError.
     */
    private fun send(file: File, to: String = jid("bob")): String {
        var sent: ChatMessage? = null
        val l = object : SendMessageListener {
            override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) { sent = chatMessage ?: throw AssertionError("not sent") }
        }
        when (file.extension) {
            "mp4" -> FlyMessenger.sendVideoMessage(to, file, "", listener = l)
            "pdf" -> FlyMessenger.sendDocumentMessage(to, file, file.name, listener = l)
            else -> FlyMessenger.sendImageMessage(to, file, "", listener = l)
        }
        // The listener may answer later, so the id is read only after pumping until it has been
        // set.
        pumpUntil { sent != null }
        return sent!!.messageId
    }

    /**
     * !! fails at once if the id has no stored message.
     */
    private fun media(id: String): MediaChatMessage = FlyMessenger.getMessageOfId(id)!!.mediaChatMessage

    /** Like pumpUntil, also letting delayed main-thread work fall due. */
    private fun waitFor(condition: () -> Boolean) =
        pumpUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); condition() }

    /**
     * For a type such as "Image", this resolves to external storage, then the media folder name,
     * then Image/Sent.
     */
    private fun sentFolder(type: String) = File(FilePathUtils.getExternalStorage(), "${ChatManager.getMediaFolderName()}/$type/Sent")

    /** A media server on 127.0.0.1 that answers [code] with [body], after [gate] opens; counts requests in [hits]. */
    private fun server(code: Int, body: String, gate: CountDownLatch = CountDownLatch(0), hits: AtomicInteger = AtomicInteger()): ApiCalls {
        // Port 0 lets the system choose a free port, which is read back from server.address to
        // build the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler drains the request body and counts the hit before blocking on gate, so hits
        // shows that a request arrived even while its answer is held back.
        server.createContext("/") { ex ->
            ex.requestBody.readBytes(); hits.incrementAndGet(); gate.await()
            // A length of -1 sends the headers with no body, which is how the empty-body answer is
            // produced.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
            if (body.isNotEmpty()) ex.responseBody.write(body.toByteArray())
            ex.close()
        }
        // Daemon threads keep a handler still blocked on its gate from holding the JVM open.
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        // Recorded so stopTestServers can close it after the test.
        servers.add(server)
        // A fresh Retrofit client bound to this server, returned for assignment to a service's
        // apiCalls.
        return Retrofit.Builder().baseUrl("http://127.0.0.1:${server.address.port}/")
            .addCallAdapterFactory(CoroutineCallAdapterFactory()).build().create(ApiCalls::class.java)
    }

    @Test
    fun imageAndVideoAreCompressedIntoSentFolderAndUploadedWithProgress() {
        signIn("alice")
        val photo = send(image("photo.png"))
        // Waits until the upload status reaches 2 before reading the server's copy.
        waitFor { media(photo).mediaUploadStatus == 2 }
        val stored = ChatServer.media.values.single()
        // The first two bytes are the JPEG start-of-image marker, so the PNG was re-encoded as
        // JPEG before upload.
        assertEquals(listOf(0xFF, 0xD8), stored.take(2).map { it.toInt() and 0xFF })
        // inJustDecodeBounds reads only the dimensions, which must still be 300 by 200.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(stored, 0, stored.size, it) }
        assertEquals(300 to 200, size.outWidth to size.outHeight)
        // The sent-folder copy with the IMG_ prefix is byte for byte the uploaded file.
        assertArrayEquals(stored, sentFolder("Image").listFiles()!!.single { it.name.startsWith("IMG_") }.readBytes())
        assertEquals(100, progress.last())
        // Progress never goes backwards and ends at 100.
        assertTrue(progress.zipWithNext().all { (a, b) -> a <= b })
        assertTrue(ChatServer.messages.containsKey(photo))
        val clip = file("clip.mp4")
        // Registers a 4000 duration for this path, since the clip holds patterned bytes rather
        // than real video for the retriever to read.
        ShadowMediaMetadataRetriever.addMetadata(clip.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        val video = send(clip)
        waitFor { media(video).mediaUploadStatus == 2 }
        // Unlike the image, the video's sent copy is the original bytes unchanged.
        assertArrayEquals(clip.readBytes(), sentFolder("Video").listFiles()!!.single { it.name.startsWith("VID_") }.readBytes())
        assertEquals(2, ChatServer.media.size)
    }

    @Test
    fun imageBytesGoUpOverHttpAndComeDownForTheReceiver() {
        signIn("alice")
        val original = image("IMG_20240101_1200.jpg")
        val id = send(original)
        waitFor { media(id).mediaUploadStatus == 2 }
        // For this JPEG with the IMG_ prefix, the server holds the original bytes unchanged.
        assertArrayEquals(original.readBytes(), ChatServer.media.values.single())
        assertArrayEquals(original.readBytes(), File(media(id).mediaLocalStoragePath).readBytes())
        signIn("bob")
        // The receiver starts at download status 5, and downloadMedia must bring it to 4 with the
        // original bytes on disk.
        assertEquals(5, media(id).mediaDownloadStatus)
        FlyMessenger.downloadMedia(id)
        waitFor { media(id).mediaDownloadStatus == 4 }
        assertArrayEquals(original.readBytes(), File(media(id).mediaLocalStoragePath).readBytes())
        // Arguments as passed: progress 55, then 777, which the assertion does not read, then
        // status 3.
        FlyMessenger.updateMediaDownloadStatus(id, 55, 777, 3)
        assertEquals(55L to 3, media(id).let { it.mediaProgressStatus to it.mediaDownloadStatus })
    }

    @Test
    fun imageAndDocumentStayAtTheMessagesPathInTheSentFoldersWhenTheAppDeletesItsFiles() {
        signIn("alice")
        // Runs the same check for an image and a PDF; type names the matching Sent folder.
        for ((original, type) in listOf(image("IMG_harbour_7.jpg") to "Image", file("minutes-q3.pdf") to "File")) {
            val bytes = original.readBytes()
            val id = send(original)
            waitFor { media(id).mediaUploadStatus == 2 }
            // Deleting the app's file after upload shows that the message points at its own copy.
            original.delete()
            val local = File(media(id).mediaLocalStoragePath)
            assertArrayEquals(bytes, local.readBytes())
            // The upload service names its Sent folders in lower case; device storage ignores case.
            assertTrue(local.parent.equals(sentFolder(type).path, ignoreCase = true))
        }
    }

    @Test
    fun compressedImageIsTheMessagesFileAndTheAppsFileIsUntouched() {
        signIn("alice")
        val original = image("sunset.png")
        val bytes = original.readBytes()
        val id = send(original)
        waitFor { media(id).mediaUploadStatus == 2 }
        val local = File(media(id).mediaLocalStoragePath)
        // The PNG was compressed into the Sent image folder, and that compressed file, not the
        // original, is what was uploaded.
        assertEquals(sentFolder("Image"), local.parentFile)
        assertArrayEquals(ChatServer.media.values.single(), local.readBytes())
        assertArrayEquals(bytes, original.readBytes())
    }

    @Test
    fun encryptedMediaIsStoredEncryptedAndDownloadsToTheOriginalBytes() {
        // Set before signing in, so both sender and receiver run with encryption on.
        ChatManager.setMediaEncryption(true)
        signIn("alice")
        val original = file("report.pdf")
        val id = send(original)
        waitFor { media(id).mediaUploadStatus == 2 }
        // The server copy must differ from the plain bytes.
        assertFalse(original.readBytes().contentEquals(ChatServer.media.values.single()))
        signIn("bob")
        FlyMessenger.downloadMedia(id)
        waitFor { media(id).mediaDownloadStatus == 4 }
        assertArrayEquals(original.readBytes(), File(media(id).mediaLocalStoragePath).readBytes())
    }

    @Test
    fun uploadAnsweredWithoutSuccessMarksTheMessageFailed() {
        signIn("alice")
        // Two failing answers: a 503 whose body looks like success, and a 200 with an empty body;
        // each must leave the message at upload status 0 and never reach the server.
        for (answer in listOf(503 to """{"status":200,"data":{"fileToken":"a/b"}}""", 200 to "")) {
            uploads.apiCalls = server(answer.first, answer.second)
            val id = send(image("IMG_${answer.first}.jpg"))
            waitFor { media(id).mediaUploadStatus == 0 }
            // An extra pump lets any late work run before checking that the server has no message.
            pump()
            assertFalse(ChatServer.messages.containsKey(id))
        }
    }

    @Test
    fun uploadPausedThenRetriedAndCancelled() {
        signIn("alice")
        val gate = CountDownLatch(1)
        val hits = AtomicInteger()
        // Saved so the paused upload can later be retried against ChatServer.
        val real = uploads.apiCalls
        uploads.apiCalls = server(200, """{"status":200,"data":{"fileToken":"a/late"}}""", gate, hits)
        val paused = send(image("IMG_1.jpg"))
        // Waiting for the hit makes sure the request is in flight and held at the gate before it
        // is cancelled.
        waitFor { hits.get() == 1 }
        // The first upload goes through the disconnected-internet cancel, the second through the
        // plain cancel.
        FlyMessenger.cancelMediaUploadOrDownloadWhileInternetDisconnected(paused)
        val cancelled = send(image("IMG_2.jpg"))
        waitFor { hits.get() == 2 }
        FlyMessenger.cancelMediaUploadOrDownload(cancelled)
        // Opening the gate lets both held responses return after cancellation, and both messages
        // must stay at status 0.
        gate.countDown()
        pump()
        assertEquals(0, media(paused).mediaUploadStatus)
        assertEquals(0, media(cancelled).mediaUploadStatus)
        uploads.apiCalls = real
        // Only the paused upload is retried; the cancelled one never reaches the server.
        FlyMessenger.uploadMedia(paused)
        waitFor { media(paused).mediaUploadStatus == 2 }
        waitFor { ChatServer.messages.containsKey(paused) }
        assertFalse(ChatServer.messages.containsKey(cancelled))
        assertEquals(0, media(cancelled).mediaUploadStatus)
    }

    @Test
    fun downloadCancelledAndRefusedWithoutStoragePermission() {
        signIn("alice")
        val id = send(image("IMG_3.jpg"))
        waitFor { media(id).mediaUploadStatus == 2 }
        signIn("bob")
        val gate = CountDownLatch(1)
        val hits = AtomicInteger()
        // The download answers "late bytes" only after the gate opens, so the cancel lands
        // mid-request.
        downloads.apiCalls = server(200, "late bytes", gate, hits)
        FlyMessenger.downloadMedia(id)
        waitFor { hits.get() == 1 }
        FlyMessenger.cancelMediaUploadOrDownload(id)
        gate.countDown()
        pump()
        // After cancelling, the status returns to 5 and no local path is kept, so the late answer
        // was discarded.
        assertEquals(5, media(id).mediaDownloadStatus)
        assertEquals("", media(id).mediaLocalStoragePath.orEmpty())
        val sdk = Build.VERSION.SDK_INT
        // Switches the reported SDK level to Android P through reflection, where downloadMedia
        // must throw FlyException 808 because the storage permission is not granted here.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            FlyMessenger.downloadMedia(id)
            throw AssertionError("download allowed without the storage permission")
        } catch (e: FlyException) {
            assertEquals(808, e.errorCode)
        } finally {
            // Restored in finally, so later tests see the real SDK level even when an assertion
            // fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun autoDownloadSettingsDecideWhatDownloadsOnReceipt() {
        // Turns on auto-download, then saves the same settings for network types 0 and 1: photos
        // download on receipt, documents do not.
        SharedPreferenceManager.instance.storeBoolean("com.contus.flycommons.media_auto_download", true)
        for (network in 0..1) SettingsUtil().saveMediaSettings(MediaDownloadSettingsModel().apply {
            dataConnectionNetworkType = network; setShouldAutoDownloadPhotos(true); setShouldAutoDownloadDocuments(false)
        })
        // With saving to the gallery off, the auto-downloaded photo lands in a folder whose name
        // starts with a dot.
        SettingsUtil().setSaveToGallery(false)
        signIn("alice")
        val photo = send(image("IMG_4.jpg"))
        waitFor { media(photo).mediaUploadStatus == 2 }
        val document = send(file("notes.pdf"))
        waitFor { media(document).mediaUploadStatus == 2 }
        signIn("bob")
        waitFor { media(photo).mediaDownloadStatus == 4 }
        assertTrue(File(media(photo).mediaLocalStoragePath).parentFile!!.name.startsWith("."))
        // The document stays at status 5 because documents are not auto-downloaded.
        assertEquals(5, media(document).mediaDownloadStatus)
    }
}
