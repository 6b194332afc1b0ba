/*
 * Starts the app through RunningApp and checks what MainActivity and the host set up: component
 * "main", the two modules and their functions, back-press handling by API level, and the gesture
 * exclusion rects that EdgeGuard sets and clears.
 */
package app.jaltevo.phone

import android.graphics.Rect
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsComponentMainWithBothModules() {
    val app = RunningApp()
    assertEquals("main", app.host.component)
    assertEquals(setOf("excludeLeftEdge"), app.host.moduleFunctions["EdgeGuard"])
    assertEquals(setOf("ApkInstaller", "EdgeGuard"), app.host.moduleFunctions.keys)
    assertEquals("app.jaltevo.phone", (app.call("ApkInstaller", "installed") as Map<*, *>)["packageName"])
    assertEquals(true, app.call("EdgeGuard", "excludeLeftEdge", 1.0, 0.0, 1.0))
  }

  @Test
  fun backMovesTaskToBackUpToApi30() {
    // Makes the app see API 30 for the root case below.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val root = RunningApp().activity.get()
    @Suppress("DEPRECATION") root.onBackPressed()
    assertTrue(shadowOf(root).isTaskMovedToBack)
    assertFalse(root.isFinishing)

    // A task that can't be moved gets the default handling.
    val notRoot = RunningApp().activity.get()
    // An activity that is not the task root cannot be moved back, so it gets finished.
    shadowOf(notRoot).setIsTaskRoot(false)
    @Suppress("DEPRECATION") notRoot.onBackPressed()
    assertFalse(shadowOf(notRoot).isTaskMovedToBack)
    assertTrue(notRoot.isFinishing)
  }

  @Test
  fun backFinishesAboveApi30() {
    val activity = RunningApp().activity.get()
    @Suppress("DEPRECATION") activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun excludeLeftEdgeSetsScaledRectAndClearsIt() {
    val app = RunningApp()
    val decor = app.activity.get().window.decorView
    assertEquals(true, app.call("EdgeGuard", "excludeLeftEdge", 10.0, 20.0, 30.0))
    assertEquals(listOf(Rect(0, 40, 20, 100)), decor.systemGestureExclusionRects)
    // A height of 0 clears the exclusion list.
    assertEquals(true, app.call("EdgeGuard", "excludeLeftEdge", 10.0, 20.0, 0.0))
    assertEquals(emptyList<Rect>(), decor.systemGestureExclusionRects)

    app.activity.pause().stop().destroy()
    // Without an activity excludeLeftEdge returns false rather than throwing.
    assertEquals(false, app.call("EdgeGuard", "excludeLeftEdge", 10.0, 20.0, 30.0))
  }
}
