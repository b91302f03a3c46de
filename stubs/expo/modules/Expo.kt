// Stand-in for Expo's Android host glue (Expo's Android modules are not served).
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.kotlin.AppContext

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}

object ApplicationLifecycleDispatcher {
  private var listeners: List<ApplicationLifecycleListener>? = null

  @Synchronized
  private fun listeners(application: Application) = listeners
    ?: ExpoModulesPackageList.getPackageList()
      .flatMap { it.createApplicationLifecycleListeners(application) }
      .also { listeners = it }

  @JvmStatic
  fun onApplicationCreate(application: Application) =
    listeners(application).forEach { it.onCreate(application) }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners(application).forEach { it.onConfigurationChanged(newConfig) }
}

/** Hands every call on to the delegate it wraps. */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  /**
   * Only onCreate is forwarded in this stub; Expo's wrapper also forwards the other lifecycle
   * calls, such as onResume and onDestroy, to the delegate.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

/** Starts Expo's module host, with the app's Expo modules, as the React host starts. */
class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: Context): List<NativeModule> =
    listOf(AppContext(reactContext, ExpoModulesPackageList.getModulesList()))
}
