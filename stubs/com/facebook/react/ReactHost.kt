// Stand-in for React Native's host classes (react-android is not served, and its engine and
// renderer are native): the React host runs the JS side with the native modules of its packages.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  /**
   * Takes a plain Context here; React Native passes a ReactApplicationContext.
   */
  fun createNativeModules(reactContext: Context): List<NativeModule>
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  private var nativeModules: Map<String, NativeModule>? = null

  /** Starts the JS side, once: the native modules of every package are created. */
  @Synchronized
  fun start() {
    // Runs synchronously here, whereas React Native's ReactHost starts asynchronously and returns
    // a task.
    if (nativeModules == null) {
      nativeModules = packages.flatMap { it.createNativeModules(context) }.associateBy { it.name }
    }
  }

  fun createSurface(context: Context, moduleName: String) = ReactSurface(this, context, moduleName)

  /** What the JS side finds as NativeModules[name] while the host runs. */
  @Synchronized
  fun getNativeModule(name: String): NativeModule? = nativeModules?.get(name)

  /** Invalidates the native modules; a later start creates them anew. */
  @Synchronized
  fun destroy() {
    nativeModules?.values?.forEach { it.invalidate() }
    nativeModules = null
  }
}

/** A surface of the React host that renders the component registered as [moduleName]. */
class ReactSurface(val reactHost: ReactHost, context: Context, val moduleName: String) {
  val view = ReactSurfaceView(context, this)

  fun start() = reactHost.start()
}

class ReactSurfaceView(context: Context, val surface: ReactSurface) : FrameLayout(context)

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  /** Shows a started surface of the app's React host for the main component as the content. */
  open fun onCreate(savedInstanceState: Bundle?) {
    val name = mainComponentName ?: return
    val surface = (activity.application as ReactApplication).reactHost.createSurface(activity, name)
    surface.start()
    activity.setContentView(surface.view)
  }
}

object ReactNativeApplicationEntryPoint {
  /** Loads React Native: the new architecture, at the release level set before this call. */
  @JvmStatic
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}
