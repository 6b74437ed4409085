// Stand-in for Expo's module runtime (no Maven registry serves one): the definition that a module's
// definition() builds. The host calls a function by name in place of JS and gets its result, or its
// exception, back; an AsyncFunction runs to its end before call returns.
package expo.modules.kotlin.modules

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()
  private val foregroundHooks = mutableListOf<() -> Unit>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun <R> AsyncFunction(name: String, body: () -> R) = Function(name, body)

  // Extensions, so that a body without arguments resolves to the member above.
  @Suppress("UNCHECKED_CAST")
  fun <R, P0> ModuleDefinition.AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { body(it[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <R, P0, P1> ModuleDefinition.AsyncFunction(name: String, body: (P0, P1) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1) }
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    foregroundHooks.add(body)
  }

  fun call(name: String, vararg args: Any?): Any? =
    checkNotNull(functions[name]) { "$name is not a function of ${this.name}" }(args)

  fun onActivityEntersForeground() = foregroundHooks.forEach { it() }
}
