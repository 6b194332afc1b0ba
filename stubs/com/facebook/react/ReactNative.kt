// Stand-in for React Native (react-android): the host that loads this app's modules. The real one
// runs only with its native JavaScript runtime on a device; this one starts the app's packages on
// Robolectric, and plays the JavaScript side's part through ReactHost.call and addListener.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(appContext: AppContext): List<Module>
}

object ReactNativeApplicationEntryPoint {
  internal var loaded = false

  fun loadReactNative(context: android.content.Context) {
    loaded = true
  }
}

/** The running app: its modules, bound to one AppContext, and the surface that an activity shows. */
class ReactHost(context: android.content.Context, private val packages: List<ReactPackage>) {
  private val appContext = AppContext(context)
  private val modules by lazy {
    packages.flatMap { it.createNativeModules(appContext) }.associateBy { it.definitionData.name }
  }

  /** The component that the running activity shows; null before one starts. */
  var component: String? = null
    private set

  /** Each module by its Name, with the names of its functions. */
  val moduleFunctions get() = modules.mapValues { it.value.definitionData.functions.keys }

  fun startSurface(activity: Activity, mainComponentName: String) {
    check(ReactNativeApplicationEntryPoint.loaded) { "React Native is not loaded" }
    appContext.currentActivity = activity
    component = mainComponentName
    modules
  }

  fun onHostDestroy() {
    appContext.currentActivity = null
  }

  /**
   * What the JavaScript side does to call `module.function(...args)`: a Function's result or
   * exception comes back at once; an AsyncFunction runs on a thread of its own, as in Expo, and
   * comes back as a promise.
   */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val (async, body) = modules.getValue(module).definitionData.functions.getValue(function)
    if (!async) return body(args.asList())
    return CompletableFuture.supplyAsync({ body(args.asList()) }) { thread(isDaemon = true, block = it::run) }
  }

  fun addListener(module: String, event: String, listener: (Map<String, Any?>) -> Unit) {
    modules.getValue(module).listeners.getOrPut(event) { CopyOnWriteArrayList() } += listener
  }
}

open class ReactActivityDelegate(protected val activity: Activity, private val mainComponentName: String?) {
  private val reactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = reactHost.startSurface(activity, mainComponentName!!)

  open fun onDestroy() = reactHost.onHostDestroy()
}

abstract class ReactActivity : Activity() {
  private lateinit var delegate: ReactActivityDelegate

  protected abstract fun createReactActivityDelegate(): ReactActivityDelegate

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    delegate = createReactActivityDelegate().apply { onCreate(savedInstanceState) }
  }

  override fun onDestroy() {
    super.onDestroy()
    delegate.onDestroy()
  }

  /** The JavaScript side handles no back press here, so it always comes back to the default. */
  @Deprecated("Android's own back handling")
  override fun onBackPressed() = invokeDefaultOnBackPressed()

  @Suppress("DEPRECATION")
  open fun invokeDefaultOnBackPressed() = super.onBackPressed()
}
