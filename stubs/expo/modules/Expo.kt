// Stand-in for Expo (expo-modules-core): the part of it that joins the app's Expo modules to the
// React Native host. See com/facebook/react/ReactNative.kt.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) = ReactHost(context, packageList)
}

/** No package of this app has application lifecycle listeners, so there is no one to tell. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

/** Creates the app's Expo modules (ExpoModulesPackageList) and binds each to the host's AppContext. */
class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(appContext: AppContext) =
    ExpoModulesPackageList.getModulesList().map { it.getDeclaredConstructor().newInstance().also { m -> m.appContext = appContext } }
}

class ReactActivityDelegateWrapper(activity: Activity, isNewArchitectureEnabled: Boolean, private val delegate: ReactActivityDelegate) :
  ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onDestroy() = delegate.onDestroy()
}
