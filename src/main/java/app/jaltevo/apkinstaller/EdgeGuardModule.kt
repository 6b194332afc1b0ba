package app.jaltevo.apkinstaller

import L8.r_2

import N9.s

import O8.e_2

import X8.c0_2
import X8.d0_2
import X8.e0_2
import X8.g0_2

import Y8.h_2

import android.graphics.Rect
import android.os.Build

import kotlin.reflect.typeOf

class EdgeGuardModule : O8.c_2() {
  override fun definition(): e_2 {
    O1.a_2.c("[ExpoModulesCore] ${javaClass}.ModuleDefinition")
    try {
      val builder = O8.d_2(this)
      builder.q("EdgeGuard")
      val converters = builder.l()
      val argumentTypes = arrayOf(
        doubleArgument(converters),
        doubleArgument(converters),
        doubleArgument(converters),
      )
      var returnType = e0_2.a()[Boolean::class.javaObjectType]
      if (returnType == null) {
        returnType = c0_2(
          d0_2.a(Boolean::class.javaObjectType) ?: d0_2.b(Boolean::class.javaObjectType, null),
        )
        e0_2.a().put(Boolean::class.javaObjectType, returnType)
      }

      builder.o().put(
        "excludeLeftEdge",
        r_2("excludeLeftEdge", argumentTypes, returnType) { (widthArg, leftArg, heightArg) ->
          val height = heightArg as Double
          val left = leftArg as Double
          val width = widthArg as Double
          val activity = appContext.a()
          // System gesture exclusion rects exist only from API 29, so older devices and a missing
          // activity report false.
          if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            false
          } else {
            val density = activity.resources.displayMetrics.density
            val rects =
              if (height <= 0.0) {
                emptyList()
              } else {
                listOf(
                  Rect(
                    0,
                    (left * density).toInt(),
                    (width * density).toInt(),
                    ((left + height) * density).toInt(),
                  ),
                )
              }

            // The view must be changed on the UI thread; true is returned before this runs.
            activity.runOnUiThread {
              activity.window.decorView.systemGestureExclusionRects = rects
            }
            true
          }
        },
      )
      return builder.s()
    } finally {
      O1.a_2.f()
    }
  }

  // Cached argument type for a Double parameter, otherwise built from the converters.
  private fun doubleArgument(converters: g0_2): X8.b_2 =
    X8.c_2.a()[Pair(Double::class, false)]
      ?: X8.b_2(
        runCatching { Y8.d_2(h_2.a(s.j)) { typeOf<Double>() } }.getOrNull()
          ?: Y8.g_2.c(typeOf<Double>()),
        converters,
      )
}
