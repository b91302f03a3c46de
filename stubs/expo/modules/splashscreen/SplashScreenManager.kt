// Stand-in for expo-splash-screen's SplashScreenManager (Expo's Android modules are not served).
package expo.modules.splashscreen

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object SplashScreenManager {
  /**
   * Keeps the splash that the activity's theme shows as its window background until a view, the
   * main surface, is set as the activity's content; the window then takes the app theme's background.
   */
  fun registerOnActivity(activity: Activity) {
    val content = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!
    // The splash ends on the first child view added, whereas expo-splash-screen keeps it through
    // the AndroidX SplashScreen API's keep-on-screen condition.
    content.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
      override fun onChildViewAdded(parent: View, child: View) {
        content.setOnHierarchyChangeListener(null)
        val theme = activity.obtainStyledAttributes(
          activity.applicationInfo.theme, intArrayOf(android.R.attr.windowBackground))
        activity.window.setBackgroundDrawable(theme.getDrawable(0))
        theme.recycle()
      }

      override fun onChildViewRemoved(parent: View, child: View) {}
    })
  }
}
