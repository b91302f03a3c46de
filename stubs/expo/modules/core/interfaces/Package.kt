// Stand-in for Expo's package interfaces (Expo's Android modules are not served).
package expo.modules.core.interfaces

import android.app.Application
import android.content.Context
import android.content.res.Configuration

interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}

  fun onConfigurationChanged(newConfig: Configuration) {}
}
