package app.jaltevo.phone

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Not a test: the README's start command. It launches the app as Android does and prints what came up. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val app = RunningApp()
    println("component: ${app.host.component}")
    app.host.moduleFunctions.forEach { (module, functions) -> println("module $module: ${functions.sorted().joinToString()}") }
    println("ApkInstaller.installed() = ${app.call("ApkInstaller", "installed")}")
    println("EdgeGuard.excludeLeftEdge(24, 0, 400) = ${app.call("EdgeGuard", "excludeLeftEdge", 24.0, 0.0, 400.0)}")
    println("gesture exclusion rects: ${app.activity.get().window.decorView.systemGestureExclusionRects}")
  }
}
