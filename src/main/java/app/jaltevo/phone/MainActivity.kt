package app.jaltevo.phone

import T7.o_2

import android.os.Build
import android.os.Bundle

import com.facebook.react.n_2
import com.facebook.react.r_2

class MainActivity : n_2() {
  protected fun N0(): String = "main"

  override fun L0(): r_2 =
      o_2(
        this,
        true,
        object : com.facebook.react.defaults.b_2(this, N0(), com.facebook.react.defaults.a_2.a()) {},
      )

  // On API 30 and below, back moves the task to the background instead of finishing it.
  override fun c() {
    // From API 31 on, the default back handling is used unchanged.
    if (Build.VERSION.SDK_INT > 30) {
      super.c()
      return
    }

    if (!moveTaskToBack(false)) {
      // The task could not be moved; fall back to the default handling.
      super.c()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    p9.d_2.a.k(this)
    // Saved state is dropped on purpose, so nothing is restored after process recreation.
    super.onCreate(null)
  }
}
