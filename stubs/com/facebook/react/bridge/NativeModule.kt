// Stand-in for React Native's NativeModule (react-android is not served).
package com.facebook.react.bridge

interface NativeModule {
  /**
   * Lacks initialize, which React Native's NativeModule declares.
   */
  val name: String

  /** Called when the React host that created this module is destroyed. */
  fun invalidate()
}
