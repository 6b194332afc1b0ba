package app.jaltevo.phone

import T7.a_2

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.I_2
import com.facebook.react.g_2
import com.facebook.react.t_2
import com.facebook.react.w_2

import f4.d_2

class MainApplication : Application(), t_2 {
  /**
   * Lazy, because applicationContext is not usable while the Application is being constructed.
   */
  private val reactNativeHost = lazy {
    T7.h_2.b(applicationContext, g_2(this).a())
  }

  override fun a(): w_2 = reactNativeHost.value

  override fun onCreate() {
    super.onCreate()

    // Unknown release levels fall back to STABLE.
    com.facebook.react.defaults.a_2.e(
      try {
        d_2.valueOf("stable".uppercase())
      } catch (_: IllegalArgumentException) {
        d_2.STABLE
      },
    )
    I_2.a(this)
    a_2.b(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    a_2.c(this, newConfig)
  }
}
