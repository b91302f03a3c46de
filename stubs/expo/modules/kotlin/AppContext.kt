// Stand-in for Expo's module host (Expo's Android modules are not served): it creates the app's
// Expo modules and is what the JS side reaches them through.
package expo.modules.kotlin

import android.content.Context
import com.facebook.react.bridge.NativeModule
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppContext(val reactContext: Context?, moduleTypes: List<Class<out Module>>) : NativeModule {
  private val modules = moduleTypes.associate { type ->
    val module = type.getDeclaredConstructor().newInstance()
    module.appContext = this
    val definition = module.definition()
    module.registeredDefinition = definition
    definition.name to definition
  }

  override val name = "ExpoModulesCore"

  /** What the JS side's requireNativeModule(name) finds. */
  fun getModule(name: String): ModuleDefinition? = modules[name]

  override fun invalidate() = modules.values.forEach { it.destroy() }
}
