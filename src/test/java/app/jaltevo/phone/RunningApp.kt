package app.jaltevo.phone

import com.facebook.react.ReactApplication
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.robolectric.Robolectric

/** The app started as Android starts it, and called as its JavaScript side calls it. */
class RunningApp {
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  val host = (activity.get().application as ReactApplication).reactHost

  fun call(module: String, function: String, vararg args: Any?) = host.call(module, function, *args)

  fun await(module: String, function: String, vararg args: Any?) = await(call(module, function, *args))

  /** What JavaScript's await does with an AsyncFunction's promise. */
  fun await(promise: Any?): Any? =
    try {
      (promise as Future<*>).get(60, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
}

fun assertRefused(code: String, block: () -> Any?) {
  assertEquals(code, assertThrows(CodedException::class.java) { block() }.code)
}
