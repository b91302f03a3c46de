// Stand-in for React Native's defaults (react-android is not served, and its engine is native).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /** The release level that the new architecture loaded at; null until it loads. */
  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  val fabricEnabled: Boolean
    get() = loadedReleaseLevel != null

  fun load() {
    // Only records the level here; React Native's load also sets its feature flags.
    loadedReleaseLevel = releaseLevel
  }
}

/** A bridgeless React host renders with Fabric, so fabricEnabled changes nothing here. */
open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  @Suppress("UNUSED_PARAMETER") fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
