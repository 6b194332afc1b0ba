// Stand-in for Expo's AppContext (expo-modules-core): what each module of the running app is bound to.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?) {
  @Volatile
  var currentActivity: Activity? = null
    internal set
}
