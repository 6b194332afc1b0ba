// Stand-in for Expo's coded exceptions (expo-modules-core): the error a JavaScript caller receives.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

class Exceptions {
  class MissingActivity : CodedException("ERR_MISSING_ACTIVITY", "No activity is running", null)

  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context is gone", null)
}
