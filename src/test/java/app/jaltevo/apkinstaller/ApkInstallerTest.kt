/*
 * Checks the ApkInstaller module's functions as JavaScript would call them through RunningApp, on
 * Robolectric. Each test sets what the package manager reports through its shadow (signers,
 * install permission, archive info, meta-data) or puts files in the cache's apk-updates folder. It
 * then compares the module's answer, or the activity it started, with what is expected. Plain
 * functions answer app.call at once, while inspect is awaited as a promise. Refusals are checked
 * only by the CodedException code that assertRefused compares.
 */
package app.jaltevo.apkinstaller

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import app.jaltevo.phone.RunningApp
import app.jaltevo.phone.assertRefused
import expo.modules.kotlin.exception.Exceptions
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class ApkInstallerTest {
  /**
   * JUnit makes a new instance for each test, so each test gets a freshly started activity and
   * host.
   */
  private val app = RunningApp()
  private val context = app.activity.get().application
  private val pm = context.packageManager
  /**
   * The update folder is created up front so tests can write into it;
   * freeBytesIsTheUpdateFolderSpace deletes it to see that the module makes it again.
   */
  private val dir = File(context.cacheDir, "apk-updates").apply { mkdirs() }

  /**
   * Lowercase hex with two digits a byte, e.g. a byte of 10 gives "0a"; signers are compared in
   * this form.
   */
  private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /** What the platform would read of a signed package: Robolectric can't read signers itself. */
  private fun signing(current: List<ByteArray>, past: List<ByteArray> = emptyList()) =
    Shadow.newInstanceOf(SigningInfo::class.java).apply {
      shadowOf(this).setSignatures(current.map { Signature(it) }.toTypedArray())
      // Past certificates are set only when given, so a package with one signer and no rotation
      // has no history at all.
      if (past.isNotEmpty()) shadowOf(this).setPastSigningCertificates(past.map { Signature(it) }.toTypedArray())
    }

  /** An APK made by aapt: this app at a newer version. */
  private fun apk(name: String): File {
    // The APK is written into the update folder, where inspect and install accept paths.
    val file = File(dir, name)
    // Version 7 and "2.0" are what inspectReadsTheDownloadedApk expects to read back.
    val manifest = File(context.filesDir, "AndroidManifest.xml").apply {
      writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.jaltevo.phone"
          android:versionCode="7" android:versionName="2.0" />""",
      )
    }
    // Needs aapt on the PATH and the framework resources at this path; otherwise start throws or
    // the exit code is not 0.
    val aapt = ProcessBuilder(
      "aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", file.path,
    ).inheritIO().start()
    assertEquals(0, aapt.waitFor())
    return file
  }

  @Test
  fun installedReportsThisAppAndItsSignerHistory() {
    // Given in descending digest order while the expected list is ascending, so the test passes
    // only if the reported signers come back sorted.
    val certs = listOf(byteArrayOf(1), byteArrayOf(2), byteArrayOf(3)).sortedByDescending { digest(it) }
    // Changes what the package manager reports for this app from here on.
    val info = shadowOf(pm).getInternalMutablePackageInfo(context.packageName)
    // One current signer reports its rotation history, sorted.
    info.signingInfo = signing(certs.take(1), certs)
    // Numbers come back as Doubles, as JavaScript numbers; proofOrigin is null while the manifest
    // has no such meta-data.
    val expected = mapOf(
      "packageName" to "app.jaltevo.phone", "versionCode" to 1.0, "versionName" to "1.0.0",
      "signers" to certs.map { digest(it) }.sorted(), "proofOrigin" to null,
    )
    assertEquals(expected, app.call("ApkInstaller", "installed"))

    // Once the meta-data key is set, installed reports its value as proofOrigin.
    info.applicationInfo!!.metaData = Bundle().apply { putString("app.jaltevo.apk_update_proof_origin", "http://proof.test") }
    assertEquals("http://proof.test", (app.call("ApkInstaller", "installed") as Map<*, *>)["proofOrigin"])
  }

  @Test
  fun installPermissionIsAskedAndItsSettingsOpened() {
    shadowOf(pm).setCanRequestPackageInstalls(true)
    assertEquals(true, app.call("ApkInstaller", "canRequestPackageInstalls"))
    shadowOf(pm).setCanRequestPackageInstalls(false)
    assertEquals(false, app.call("ApkInstaller", "canRequestPackageInstalls"))

    // Returns true and starts the settings screen for this app, which the next two checks read.
    assertEquals(true, app.call("ApkInstaller", "openInstallPermissionSettings"))
    val intent = shadowOf(app.activity.get()).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals(Uri.parse("package:app.jaltevo.phone"), intent.data)

    // With the activity destroyed the host clears its current activity, so opening settings throws
    // MissingActivity.
    app.activity.pause().stop().destroy()
    assertThrows(Exceptions.MissingActivity::class.java) { app.call("ApkInstaller", "openInstallPermissionSettings") }
  }

  @Test
  fun freeBytesIsTheUpdateFolderSpace() {
    // freeBytes must make the folder again, as the next check shows.
    dir.delete()
    val free = app.call("ApkInstaller", "freeBytes") as Double
    assertTrue(dir.isDirectory)
    // Free space can change between the two reads, so a delta of 64 MiB is allowed.
    assertEquals(dir.usableSpace.toDouble(), free, 64.0 * 1024 * 1024)
  }

  @Test
  fun inspectReadsTheDownloadedApk() {
    val file = apk("update.apk")
    val certs = listOf(byteArrayOf(4), byteArrayOf(5)).sortedByDescending { digest(it) }
    // Robolectric reads the package from the aapt file but not its signers, so those are added
    // here.
    val info = pm.getPackageArchiveInfo(file.path, 0)!!.apply { signingInfo = signing(certs) }
    // The info is registered under the file's canonical path.
    shadowOf(pm).setPackageArchiveInfo(file.canonicalPath, info)
    val expected = mapOf(
      "packageName" to "app.jaltevo.phone", "versionCode" to 7.0, "versionName" to "2.0",
      "signers" to certs.map { digest(it) }.sorted(),
    )
    assertEquals(expected, app.await("ApkInstaller", "inspect", file.path))
  }

  @Test
  fun inspectRefusesWhatIsNotAnUpdateApk() {
    // A .apk file inside the folder that is no package gives NOT_AN_APK.
    val text = File(dir, "notes.apk").apply { writeText("not an app") }
    assertRefused("NOT_AN_APK") { app.await("ApkInstaller", "inspect", text.path) }
    // Outside the update folder the path is refused even with an .apk name.
    val outside = File(context.filesDir, "update.apk").apply { writeText("x") }
    assertRefused("PATH_REFUSED") { app.await("ApkInstaller", "inspect", outside.path) }
    // Inside the folder, a name without .apk is also refused.
    assertRefused("PATH_REFUSED") { app.await("ApkInstaller", "inspect", File(dir, "notes.txt").apply { writeText("x") }.path) }
  }

  @Test
  fun installHandsTheApkToTheSystemInstaller() {
    val file = apk("update.apk")
    shadowOf(pm).setCanRequestPackageInstalls(true)
    assertEquals(true, app.call("ApkInstaller", "install", file.path))
    val intent = shadowOf(app.activity.get()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The installer gets a content URI from this app's provider, not a file path.
    assertEquals("content", intent.data!!.scheme)
    assertEquals("app.jaltevo.phone.apkupdates", intent.data!!.authority)
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // Reading the URI back proves the provider serves the same bytes as the file.
    assertArrayEquals(file.readBytes(), context.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
  }

  @Test
  fun installRefusesAMissingFileOrNoPermission() {
    // Permission is granted first, so the missing file alone causes the refusal.
    shadowOf(pm).setCanRequestPackageInstalls(true)
    assertRefused("FILE_MISSING") { app.call("ApkInstaller", "install", File(dir, "gone.apk").path) }
    shadowOf(pm).setCanRequestPackageInstalls(false)
    // A real APK here, so only the missing permission can cause the refusal.
    assertRefused("PERMISSION_NEEDED") { app.call("ApkInstaller", "install", apk("update.apk").path) }
  }

  @Test
  fun existsAndPurge() {
    val a = File(dir, "a.apk").apply { writeText("a") }
    // Unfinished .part files are also removed by purge.
    File(dir, "b.apk.part").writeText("b")
    assertEquals(true, app.call("ApkInstaller", "exists", a.path))
    assertEquals(false, app.call("ApkInstaller", "exists", File(dir, "c.apk").path))
    // purge returns how many files it removed: a.apk and b.apk.part make 2.
    assertEquals(2, app.call("ApkInstaller", "purge"))
    assertEquals(0, dir.list()!!.size)
  }
}
