/*
 * Drives ApkInstaller's fetchFeed, download and cancelDownload against a local HTTP server on a
 * free port of 127.0.0.1. The server's handler gives fixed answers under /apk/: a small notice, an
 * oversized feed, the payload with and without an announced length, a truncated one, and a slow
 * one. Most tests first put the server's origin in the proof-origin meta-data, since without it
 * plain http is refused. After each test, stop releases any slow response and then stops the
 * server.
 */
package app.jaltevo.apkinstaller

import android.os.Bundle
import app.jaltevo.phone.RunningApp
import app.jaltevo.phone.assertRefused
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
  private val app = RunningApp()
  private val context = app.activity.get().application
  private val dir = File(context.cacheDir, "apk-updates")
  /**
   * 200,000 bytes of a repeating pattern (index times 7, low byte), so a truncated or reordered
   * copy fails the comparison.
   */
  private val payload = ByteArray(200_000) { (it * 7).toByte() }
  /**
   * Counted down in stop, which ends a slow response still sending.
   */
  private val released = CountDownLatch(1)
  /**
   * Port 0 lets the system pick a free port; origin reads it back.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/apk/", ::serve)
    // A cached pool, so a slow response does not hold up other requests.
    executor = Executors.newCachedThreadPool()
    start()
  }
  private val origin = "http://127.0.0.1:${server.address.port}"

  @After
  fun stop() {
    released.countDown()
    server.stop(0)
  }

  /**
   * Exceptions thrown while answering are swallowed.
   */
  private fun serve(exchange: HttpExchange) = runCatching {
    // use closes the exchange, which ends the response body.
    exchange.use {
      val out = it.responseBody
      when (it.requestURI.path) {
        "/apk/notice.json" -> it.sendResponseHeaders(200, 0).also { out.write("{\"version\":2}".toByteArray()) }
        "/apk/big.json" -> it.sendResponseHeaders(200, 0).also { out.write(ByteArray(65537)) }
        "/apk/app.apk" -> it.sendResponseHeaders(200, payload.size.toLong()).also { out.write(payload) }
        "/apk/unannounced.apk" -> it.sendResponseHeaders(200, 0).also { out.write(payload) }
        "/apk/short.apk" -> it.sendResponseHeaders(200, payload.size.toLong()).also { out.write(payload, 0, 1000) }
        // A slow download: a thousand bytes each 20 ms until the test is done with it.
        "/apk/slow.apk" -> {
          // The full length is announced though the loop may stop early.
          it.sendResponseHeaders(200, payload.size.toLong())
          var sent = 0
          // await returns true once released, which ends the loop; otherwise it waits 20 ms, so
          // the whole payload would take 200 chunks, about 4 seconds.
          while (sent < payload.size && !released.await(20, TimeUnit.MILLISECONDS)) {
            out.write(payload, sent, 1000)
            out.flush()
            sent += 1000
          }
        }
        else -> it.sendResponseHeaders(404, -1)
      }
    }
  }

  /** Lets plain http through to this server, as the manifest's proof origin would. */
  private fun proofOrigin(value: String) {
    // Replaces the app's meta-data with only the proof origin.
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
      Bundle().apply { putString("app.jaltevo.apk_update_proof_origin", value) }
  }

  /**
   * The name defaults to the last path segment, e.g. "/apk/app.apk" gives "app.apk"; maxBytes is a
   * Double, as a JavaScript number.
   */
  private fun download(path: String, maxBytes: Double, name: String = path.substringAfterLast('/')) =
    app.await("ApkInstaller", "download", "$origin$path", origin, name, maxBytes)

  @Test
  fun fetchFeedReturnsTheNotice() {
    proofOrigin(origin)
    assertEquals("{\"version\":2}", app.await("ApkInstaller", "fetchFeed", "$origin/apk/notice.json", origin))
  }

  @Test
  fun fetchFeedRefusals() {
    // Before any proof origin is set, even a matching http origin is refused.
    assertRefused("URL_REFUSED") { app.await("ApkInstaller", "fetchFeed", "$origin/apk/notice.json", origin) }
    proofOrigin(origin)
    // Each pair is refused: not a URL, a host other than the allowed origin, user info in the URL,
    // a query string, and a path outside /apk/.
    for ((url, allowed) in listOf(
      "not an address" to origin,
      "https://updates.test/apk/notice.json" to "https://other.test",
      "https://user@updates.test/apk/notice.json" to "https://user@updates.test",
      "$origin/apk/notice.json?v=1" to origin,
      "$origin/notice.json" to origin,
    )) {
      assertRefused("URL_REFUSED") { app.await("ApkInstaller", "fetchFeed", url, allowed) }
    }
    assertRefused("HTTP_404") { app.await("ApkInstaller", "fetchFeed", "$origin/apk/missing.json", origin) }
    // A feed of 65537 bytes, one over 64 KiB, is refused.
    assertRefused("FEED_TOO_BIG") { app.await("ApkInstaller", "fetchFeed", "$origin/apk/big.json", origin) }
    // A port is bound and released at once, so nothing listens on it and the connection fails.
    val closed = "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
    assertRefused("OFFLINE") { app.await("ApkInstaller", "fetchFeed", "$closed/apk/notice.json", closed) }
  }

  @Test
  fun downloadSavesTheFileWithProgress() {
    proofOrigin(origin)
    val events = CopyOnWriteArrayList<Map<String, Any?>>()
    // Progress events are collected from the module's listener thread, hence the copy-on-write
    // list.
    app.host.addListener("ApkInstaller", "onDownloadProgress") { events += it }
    val result = download("/apk/app.apk", 1e6) as Map<*, *>
    val file = File(dir, "app.apk")
    val sha256 = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
    assertEquals(mapOf("path" to file.absolutePath, "bytes" to payload.size.toDouble(), "sha256" to sha256), result)
    assertArrayEquals(payload, file.readBytes())
    assertEquals(mapOf("bytes" to payload.size.toDouble(), "total" to payload.size.toDouble()), events.last())
    // Only the finished file is left; no .part file remains.
    assertEquals(listOf("app.apk"), dir.list()!!.toList())
  }

  @Test
  fun downloadRefusalsLeaveNoPartFile() {
    proofOrigin(origin)
    // A name that leaves the update folder is refused.
    assertRefused("PATH_REFUSED") { download("/apk/app.apk", 1e6, "../app.apk") }
    // The announced length of 200,000 is over the limit of 1000.
    assertRefused("TOO_BIG") { download("/apk/app.apk", 1000.0) }
    // Here no length is announced, yet going past the limit while reading is still refused.
    assertRefused("TOO_BIG") { download("/apk/unannounced.apk", 1000.0) }
    // A limit of 1e15 bytes is more than the folder's free space.
    assertRefused("NO_SPACE") { download("/apk/unannounced.apk", 1e15) }
    // A stream that stops short fails, whether the module or the connection sees it first.
    val short = assertThrows(CodedException::class.java) { download("/apk/short.apk", 1e6) }
    // The code is passed as the message, so a failure shows which one came.
    assertTrue(short.code, short.code in setOf("INCOMPLETE", "OFFLINE"))
    assertEquals(emptyList<String>(), dir.list()!!.toList())
  }

  @Test
  fun cancelDownloadStopsIt() {
    proofOrigin(origin)
    // Called without awaiting, so the download keeps running while the test waits.
    val promise = app.call("ApkInstaller", "download", "$origin/apk/slow.apk", origin, "slow.apk", 1e6)
    val part = File(dir, "slow.apk.part")
    // Waits up to 1000 times 10 ms for the first bytes to land in the .part file.
    repeat(1000) { if (part.length() == 0L) Thread.sleep(10) }
    assertEquals(true, app.call("ApkInstaller", "cancelDownload"))
    assertRefused("CANCELLED") { app.await(promise) }
    // The cancelled download removes its partial file.
    assertFalse(part.exists())
  }
}
