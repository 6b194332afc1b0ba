/*
 * Lazily builds the React host from autolinked packages through Expo's factory; at startup it sets
 * the new-architecture release level, loads React Native and notifies Expo's lifecycle dispatcher,
 * which also receives configuration changes.
 */
package app.jaltevo.phone

import expo.modules.ApplicationLifecycleDispatcher

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint

import com.facebook.react.common.ReleaseLevel

class MainApplication : Application(), ReactApplication {
  /**
   * The host is created on first access, not in onCreate.
   */
  override val reactHost: ReactHost by lazy {
    expo.modules.ExpoReactHostFactory.getDefaultReactHost(applicationContext, PackageList(this).packages)
  }

  override fun onCreate() {
    super.onCreate()

    // Unknown release levels fall back to STABLE.
    com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // "stable" uppercases to the valid constant STABLE, so the catch only matters for other
        // names.
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (_: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    // This runs after the release level is assigned.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
