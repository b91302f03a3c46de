// Stand-in for Expo's Module and its definition (Expo's Android modules are not served).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set
  internal lateinit var registeredDefinition: ModuleDefinition

  abstract fun definition(): ModuleDefinition

  /** Sends the event to the JS side's listeners of this module. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = registeredDefinition.emit(name, body)
}

/** What a module shows the JS side: its name, constants, events and functions. */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  lateinit var name: String
    private set
  val constants = HashMap<String, Any?>()
  val events = LinkedHashSet<String>()
  private val functions = HashMap<String, () -> Any?>()
  private val listeners = HashMap<String, MutableList<(Map<String, Any?>?) -> Unit>>()
  private var onDestroy: () -> Unit = {}

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(vararg constants: Pair<String, Any?>) = this.constants.putAll(constants)

  fun Events(vararg events: String) = this.events.addAll(events)

  /**
   * Functions here take no arguments, unlike Expo's Function, which also accepts bodies whose
   * typed arguments are converted from the JS call.
   */
  fun Function(name: String, body: () -> Any?) {
    functions[name] = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  /** The JS side calls a function by its name. */
  fun call(function: String): Any? = functions.getValue(function)()

  /** The JS side listens to one of the events. */
  @Synchronized
  fun addListener(event: String, listener: (Map<String, Any?>?) -> Unit) {
    listeners.getOrPut(event) { ArrayList() }.add(listener)
  }

  @Synchronized
  internal fun emit(event: String, body: Map<String, Any?>?) = listeners[event]?.forEach { it(body) }

  internal fun destroy() = onDestroy()
}
