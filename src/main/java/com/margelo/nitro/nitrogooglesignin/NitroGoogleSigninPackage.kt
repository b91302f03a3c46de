/*
 * Each time the host creates native modules, registers a constructor that gives the JS side a new
 * HybridNitroGoogleSignin bound to the host's context; the package itself adds no native module.
 */
package com.margelo.nitro.nitrogooglesignin

import android.content.Context
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.margelo.nitro.core.HybridObjectRegistry

/** Registers NitroGoogleSignin, for the JS side to create, as the React host starts. */
class NitroGoogleSigninPackage : ReactPackage {
  override fun createNativeModules(reactContext: Context): List<NativeModule> {
    HybridObjectRegistry.registerHybridObjectConstructor("NitroGoogleSignin") {
      HybridNitroGoogleSignin(reactContext)
    }
    return emptyList()
  }
}
