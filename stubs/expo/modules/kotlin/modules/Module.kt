// Stand-in for Expo's module API (expo-modules-core): Module and its ModuleDefinition builder.
@file:Suppress("UNCHECKED_CAST", "FunctionName")

package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import java.util.concurrent.ConcurrentHashMap

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  internal val definitionData by lazy { definition() }
  internal val listeners = ConcurrentHashMap<String, MutableList<(Map<String, Any?>) -> Unit>>()

  /** As in Expo, an event that the module did not declare in Events reaches no one. */
  fun sendEvent(name: String, body: Map<String, Any?>) {
    if (name in definitionData.events) listeners[name]?.forEach { it(body) }
  }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name = ""
  val events = mutableListOf<String>()

  /** Each function by name: whether it is an AsyncFunction, and its body over the call's arguments. */
  val functions = mutableMapOf<String, Pair<Boolean, (List<Any?>) -> Any?>>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = false to { _ -> body() }
  }

  fun <R, P0> Function(name: String, body: (P0) -> R) {
    functions[name] = false to { a -> body(a[0] as P0) }
  }

  fun <R, P0, P1, P2> Function(name: String, body: (P0, P1, P2) -> R) {
    functions[name] = false to { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  }

  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = true to { a -> body(a[0] as P0) }
  }

  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) {
    functions[name] = true to { a -> body(a[0] as P0, a[1] as P1) }
  }

  fun <R, P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) {
    functions[name] = true to { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }
  }
}
