// Stand-in for Expo's module runtime (no Maven registry serves one): the base of an Expo module. Events
// go to the listener that the host sets, in place of JS.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  val appContext = AppContext()
  var eventListener: ((name: String, body: Map<String, Any?>) -> Unit)? = null

  fun sendEvent(name: String, body: Map<String, Any?>) {
    eventListener?.invoke(name, body)
  }

  abstract fun definition(): ModuleDefinition
}
