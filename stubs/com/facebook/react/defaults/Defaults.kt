// Stand-in for React Native's defaults (react-android); see ../ReactNative.kt.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel = ReleaseLevel.STABLE
  val fabricEnabled = true
}

/**
 * Stores fabricEnabled unused; React Native's delegate reports it as isFabricEnabled.
 */
open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, val fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)
