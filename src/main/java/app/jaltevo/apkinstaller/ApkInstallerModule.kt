package app.jaltevo.apkinstaller

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * The APK update path: fetch the update notice, download an APK into the app's private cache,
 * read what it would become, and hand it to the system installer.
 *
 * Nothing here signs anything. This module only reports the package, version and signer digests
 * of what is running and of what was downloaded; Android checks the signature again at install time.
 *
 * Every address handed in is checked before it is used. It must be https, unless it is the proof
 * origin read from the manifest meta-data on both sides of the comparison.
 */
class ApkInstallerModule : Module() {

  /** The connection and cancel flag belong to one download at a time. */
  @Volatile
  private var activeConnection: HttpURLConnection? = null
  @Volatile
  private var cancelRequested = false

  override fun definition() = ModuleDefinition {
    Name("ApkInstaller")

    Events(PROGRESS_EVENT)

    // --- what this app is ------------------------------------------------------------------

    Function("installed") {
      val info = installedInfo()
      mapOf(
        "packageName" to context.packageName,
        "versionCode" to PackageInfoCompat.getLongVersionCode(info).toDouble(),
        "versionName" to (info.versionName ?: ""),
        // The digest of every certificate this app is signed with right now.
        "signers" to signerDigests(info),
        // Read from the manifest meta-data; null when it is not set.
        "proofOrigin" to proofOrigin()
      )
    }

    Function("canRequestPackageInstalls") {
      // Before O there is no per-app install permission to ask about, so this reports true.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        context.packageManager.canRequestPackageInstalls()
      } else true
    }

    Function("openInstallPermissionSettings") {
      val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        activity.startActivity(
          Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        )
      }
      // This returns true even before O, where no settings screen is opened.
      true
    }

    // --- the feed --------------------------------------------------------------------------

    Function("freeBytes") { updateDir().usableSpace.toDouble() }

    AsyncFunction("fetchFeed") { url: String, allowedOrigin: String ->
      val connection = connect(checkUrl(url, allowedOrigin, "/apk/"))
      try {
        val bytes = try {
          connection.inputStream.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
              val n = input.read(buffer)
              if (n < 0) break
              out.write(buffer, 0, n)
              // Refuse an oversized notice as soon as it passes the limit.
              if (out.size() > FEED_MAX_BYTES) throw refuse("FEED_TOO_BIG", "Update notice is too large")
            }
            out.toByteArray()
          }
        } catch (e: IOException) {
          throw refuse("OFFLINE", e.message ?: "Connection lost")
        }
        // Malformed UTF-8 sequences are replaced rather than rejected.
        String(bytes, Charsets.UTF_8)
      } finally {
        connection.disconnect()
      }
    }

    // --- the download ----------------------------------------------------------------------

    AsyncFunction("download") { url: String, allowedOrigin: String, fileName: String, maxBytes: Double ->
      if (!APK_NAME.matches(fileName)) throw refuse("PATH_REFUSED", "Not an update file name")
      val dir = updateDir()
      val target = File(dir, fileName)
      val partial = File(dir, "$fileName.part")

      cancelRequested = false
      val connection = connect(checkUrl(url, allowedOrigin, "/apk/"))
      // The connection is published only after connect returns. A cancel during connect just sets
      // the flag, which the loop checks before its first read.
      activeConnection = connection
      try {
        // This is -1 when the server sends no Content-Length. That passes the size check and falls
        // back to maxBytes below.
        val total = connection.contentLengthLong
        // The server's own figure is checked against the caller's limit before a byte is taken.
        if (total > maxBytes) throw refuse("TOO_BIG", "The update file is larger than expected")
        // Reserve room for the announced size, or the caller's limit when none is announced,
        // plus 50 MB of headroom.
        val needed = if (total > 0) total else maxBytes.toLong()
        // For example, with no length announced and maxBytes of 80 MB, at least 130 MB must be
        // free.
        if (dir.usableSpace < needed + 50L * 1024 * 1024) throw refuse("NO_SPACE", "Not enough free space")

        val digest = MessageDigest.getInstance("SHA-256")
        var downloaded = 0L
        var lastReport = 0L

        // Without a Content-Length it is the running count that is enforced.
        connection.inputStream.use { input ->
          partial.outputStream().use { out ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
              if (cancelRequested) throw refuse("CANCELLED", "Download cancelled")
              val n = try {
                input.read(buffer)
              } catch (e: IOException) {
                // disconnect() from another thread is how the caller cancels, and the read it
                // interrupts fails here. Call that what it is.
                if (cancelRequested) throw refuse("CANCELLED", "Download cancelled")
                throw refuse("OFFLINE", e.message ?: "Connection lost")
              }
              if (n < 0) break
              downloaded += n
              if (downloaded > maxBytes) throw refuse("TOO_BIG", "The update file is larger than expected")
              digest.update(buffer, 0, n)
              out.write(buffer, 0, n)

              val now = android.os.SystemClock.elapsedRealtime()
              // Progress goes out at most once per 150 ms. The final count is always sent after
              // the loop, and total is -1 when unknown.
              if (now - lastReport > 150) {
                sendEvent(PROGRESS_EVENT, mapOf("bytes" to downloaded.toDouble(), "total" to total.toDouble()))
                lastReport = now
              }
            }
          }
        }

        // When a length was announced, any mismatch fails, whether the stream ran short or long.
        if (total > 0 && downloaded != total) throw refuse("INCOMPLETE", "The download stopped early")

        sendEvent(PROGRESS_EVENT, mapOf("bytes" to downloaded.toDouble(), "total" to total.toDouble()))

        // renameTo is not guaranteed to replace an existing file, so any older copy is removed
        // first.
        target.delete()
        if (!partial.renameTo(target)) throw refuse("WRITE_FAILED", "Could not save the update")

        mapOf("path" to target.absolutePath, "bytes" to downloaded.toDouble(), "sha256" to hex(digest.digest()))
      } catch (e: Exception) {
        // Any failure, cancel included, removes the .part file, so a partial download never stays
        // behind under the update name.
        partial.delete()
        throw e
      } finally {
        activeConnection = null
        connection.disconnect()
      }
    }

    Function("cancelDownload") {
      cancelRequested = true
      activeConnection?.disconnect()
      true
    }

    // --- the file on disk ------------------------------------------------------------------

    AsyncFunction("inspect") { path: String ->
      val file = fileIn(updateDir(), path)
      @Suppress("DEPRECATION")
      val info: PackageInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, signatureFlags())
        ?: throw refuse("NOT_AN_APK", "The download is not an Android app")
      mapOf(
        "packageName" to (info.packageName ?: ""),
        "versionCode" to PackageInfoCompat.getLongVersionCode(info).toDouble(),
        "versionName" to (info.versionName ?: ""),
        "signers" to signerDigests(info)
      )
    }

    Function("install") { path: String ->
      val file = fileIn(updateDir(), path)
      if (!file.isFile) throw refuse("FILE_MISSING", "The downloaded update is gone")
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
        !context.packageManager.canRequestPackageInstalls()) {
        throw refuse("PERMISSION_NEEDED", "Allow this app to install its update")
      }
      val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
      // getUriForFile throws if the file is not under a root configured for this authority.
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.apkupdates", file)
      activity.startActivity(
        Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      )
      true
    }

    Function("exists") { path: String -> fileIn(updateDir(), path).isFile }

    Function("purge") {
      // Only files actually deleted are counted. An unreadable directory counts as 0.
      updateDir().listFiles()?.count { it.isFile && it.delete() } ?: 0
    }
  }

  // --- pieces -------------------------------------------------------------------------------

  private val context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * mkdirs runs on every call; its result is ignored and an existing directory is left as is.
   */
  private fun updateDir(): File =
    File(context.cacheDir, "apk-updates").apply { mkdirs() }

  private fun open(url: URL): HttpURLConnection =
    (url.openConnection() as HttpURLConnection).apply {
      // Redirects are not followed, so a 3xx answer fails the HTTP_OK check in connect instead of
      // leading away from the origin that checkUrl approved.
      instanceFollowRedirects = false
      useCaches = false
      connectTimeout = 15_000
      readTimeout = 30_000
      // Ask for the bytes uncompressed, as they will be stored.
      setRequestProperty("Accept-Encoding", "identity")
      setRequestProperty("Cache-Control", "no-cache")
    }

  private fun connect(url: URL): HttpURLConnection {
    val connection = open(url)
    val code = try {
      connection.responseCode
    } catch (e: IOException) {
      connection.disconnect()
      throw refuse("OFFLINE", e.message ?: "No connection")
    }
    if (code != HttpURLConnection.HTTP_OK) {
      connection.disconnect()
      throw refuse("HTTP_$code", "The update site answered $code")
    }
    return connection
  }

  /**
   * The one place a caller-supplied address is read. An update address it cannot recognise is an
   * address it will not touch.
   */
  private fun checkUrl(raw: String, allowedOrigin: String, pathPrefix: String): URL {
    val url = try {
      URL(raw)
    } catch (e: Exception) {
      throw refuse("URL_REFUSED", "Not a web address")
    }
    val origin = "${url.protocol}://${url.authority}"
    // A non-https origin is accepted only when it is the proof origin on both sides of the comparison.
    val local = proofOrigin()
    // The non-https exception needs the manifest value to be present and to equal both the
    // request's origin and the caller's allowedOrigin. When the meta-data is unset, local is null
    // and only https passes.
    val devLocal = local != null && origin == local && allowedOrigin == local
    val secure = url.protocol == "https" || devLocal
    if (!secure ||
      origin != allowedOrigin ||
      url.userInfo != null ||
      url.query != null ||
      url.ref != null ||
      !url.path.startsWith(pathPrefix)) {
      throw refuse("URL_REFUSED", "Update address is not the Brightwell update site")
    }
    return url
  }

  /** Accepts a path only if it names an update file directly inside [dir]. */
  private fun fileIn(dir: File, path: String): File {
    // The comparison runs on the resolved path, so a name with ".." segments or a link that lands
    // outside dir is refused.
    val file = File(path).canonicalFile
    if (file.parentFile?.canonicalPath != dir.canonicalPath || !APK_NAME.matches(file.name)) {
      throw refuse("PATH_REFUSED", "Not an update file")
    }
    return file
  }

  /**
   * Any failure reading the meta-data counts as unset, which leaves only https allowed.
   */
  private fun proofOrigin(): String? = try {
    context.packageManager
      .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
      .metaData
      ?.getString(PROOF_ORIGIN_META)
  } catch (e: Exception) {
    null
  }

  private fun installedInfo(): PackageInfo =
    context.packageManager.getPackageInfo(context.packageName, signatureFlags())

  private fun signatureFlags(): Int =
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
      PackageManager.GET_SIGNING_CERTIFICATES
    else
      @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

  /** Sorted SHA-256 digests of the signing certificates. */
  private fun signerDigests(info: PackageInfo?): List<String> {
    if (info == null) return emptyList()
    val signatures: Array<Signature> =
      (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        // A missing signingInfo reports no signers rather than failing.
        val signing = info.signingInfo ?: return emptyList()
        // With several signers the current set is reported. With one, the rotation history is
        // reported, so a rotated key yields more than one digest.
        if (signing.hasMultipleSigners()) signing.apkContentsSigners
        else signing.signingCertificateHistory
      } else {
        @Suppress("DEPRECATION") info.signatures
      }) ?: return emptyList()
    // Sorting makes two lists equal regardless of the order the platform returned them in.
    return signatures.map { signerDigest(it.toByteArray()) }.sorted()
  }

  private fun signerDigest(bytes: ByteArray): String =
    hex(MessageDigest.getInstance("SHA-256").digest(bytes))
}

private const val FEED_MAX_BYTES = 65536
private const val PROGRESS_EVENT = "onDownloadProgress"
private const val PROOF_ORIGIN_META = "app.jaltevo.apk_update_proof_origin"

/**
 * File names of 1 to 120 letters, digits, dots, underscores or hyphens, ending in ".apk"; anything
 * with a path separator fails.
 */
internal val APK_NAME = Regex("^[A-Za-z0-9._-]{1,120}\\.apk$")

private val HEX = "0123456789abcdef".toCharArray()

// Lowercase hex encoding, two characters per byte.
internal fun hex(bytes: ByteArray): String {
  val out = CharArray(bytes.size * 2)
  var i = 0
  for (b in bytes) {
    // Mask before shifting so negative bytes do not sign-extend; byte -1 encodes as "ff".
    out[i * 2] = HEX[(b.toInt() and 0xff) ushr 4]
    out[i * 2 + 1] = HEX[b.toInt() and 0xf]
    i++
  }
  return String(out)
}

internal fun refuse(code: String, message: String): CodedException = CodedException(code, message, null)
