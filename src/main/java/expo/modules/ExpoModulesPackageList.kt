package expo.modules

import app.jaltevo.apkinstaller.ApkInstallerModule
import app.jaltevo.apkinstaller.EdgeGuardModule

/** The app's Expo modules, as Expo's autolinking would generate this list in a Gradle build. */
object ExpoModulesPackageList {
  fun getModulesList() = listOf(ApkInstallerModule::class.java, EdgeGuardModule::class.java)
}
