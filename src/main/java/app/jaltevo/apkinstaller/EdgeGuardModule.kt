/*
 * Exposes an Expo module, EdgeGuard, whose function sets the current activity's system gesture
 * exclusion rectangle from dp values scaled by density.
 */
package app.jaltevo.apkinstaller

import android.graphics.Rect
import android.os.Build

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class EdgeGuardModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("EdgeGuard")

    Function("excludeLeftEdge") { width: Double, left: Double, height: Double ->
      val activity = appContext.currentActivity
      // Returns false when there is no activity or below API 29, where exclusion rects don't
      // exist.
      if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        false
      } else {
        val density = activity.resources.displayMetrics.density
        // A height of zero or less clears any earlier exclusion.
        val rects =
          if (height <= 0.0) {
            emptyList()
          } else {
            // Density 2.0, width 20, left 100, height 300 gives Rect(0, 200, 40, 800); left acts
            // as the top offset.
            listOf(
              Rect(
                0,
                (left * density).toInt(),
                (width * density).toInt(),
                ((left + height) * density).toInt(),
              ),
            )
          }

        // The rects are applied on the UI thread, after true has been returned.
        activity.runOnUiThread {
          activity.window.decorView.systemGestureExclusionRects = rects
        }
        true
      }
    }
  }
}
