package com.facebook.react

import android.app.Application

/** The app's React Native packages, as React Native's Gradle plugin would generate this list. */
class PackageList(application: Application) {
  val packages: List<ReactPackage> get() = listOf(expo.modules.ExpoModulesPackage())
}
