package app.jaltevo.phone

import expo.modules.ReactActivityDelegateWrapper

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class MainActivity : ReactActivity() {
  protected fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
        this,
        true,
        object : com.facebook.react.defaults.DefaultReactActivityDelegate(this, getMainComponentName(), com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled) {},
      )

  // On API 30 and below, back moves the task to the background instead of finishing it.
  override fun invokeDefaultOnBackPressed() {
    // From API 31 on, the default back handling is used unchanged.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
      super.invokeDefaultOnBackPressed()
      return
    }

    if (!moveTaskToBack(false)) {
      // The task could not be moved; fall back to the default handling.
      super.invokeDefaultOnBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    expo.modules.splashscreen.SplashScreenManager.registerOnActivity(this)
    // Saved state is dropped on purpose, so nothing is restored after process recreation.
    super.onCreate(null)
  }
}
