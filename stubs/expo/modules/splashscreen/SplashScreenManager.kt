// Stand-in for Expo's splash screen (expo-splash-screen): there is no screen to keep up here.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
