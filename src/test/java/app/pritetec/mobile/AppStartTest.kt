/*
 * Checks app start under Robolectric. onCreate must load React Native at the stable release level
 * before notifying Expo, and configuration changes must reach Expo. The launcher activity must
 * show the host's main surface with Expo loaded and the splash background gone, and back must move
 * the task to back on Android 11 but finish the activity later.
 */
package app.pritetec.mobile

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactSurfaceView
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  /**
   * Opens the app as the launcher would, first checking that the launch intent targets
   * MainActivity; setup drives the activity through create, start and resume.
   */
  private fun launch(): MainActivity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
  }

  @Test
  fun startSetsStableLoadsReactNativeThenNotifiesExpo() {
    // Loading at CANARY first means a STABLE level seen afterwards can only come from onCreate.
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.CANARY
    DefaultNewArchitectureEntryPoint.load()
    mockStatic(ApplicationLifecycleDispatcher::class.java).use { dispatcher ->
      dispatcher.`when`<Unit> { ApplicationLifecycleDispatcher.onApplicationCreate(app) }.then {
        assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.loadedReleaseLevel)
      }
      app.onCreate()
      dispatcher.verify { ApplicationLifecycleDispatcher.onApplicationCreate(app) }
    }
    // Two reads give the same host, so the host is made once and kept.
    assertSame(app.reactHost, app.reactHost)
  }

  @Test
  fun configurationChangeReachesExpo() {
    val config = Configuration(app.resources.configuration)
    mockStatic(ApplicationLifecycleDispatcher::class.java).use { dispatcher ->
      app.onConfigurationChanged(config)
      dispatcher.verify { ApplicationLifecycleDispatcher.onConfigurationChanged(app, config) }
    }
  }

  @Test
  fun launcherShowsMainSurfaceOfTheAppHostAfterTheSplash() {
    val activity = launch()
    // The content's first child must be a React surface view; its surface names the component and
    // the host it renders.
    val surface = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactSurfaceView).surface
    println("${activity.title} shows ${surface.view.javaClass.simpleName} of component \"${surface.moduleName}\"")
    assertEquals("main", surface.moduleName)
    assertSame(app.reactHost, surface.reactHost)
    // A present ExpoModulesCore module shows that the host has started and created the Expo
    // modules.
    assertNotNull(app.reactHost.getNativeModule("ExpoModulesCore"))
    val background = activity.window.decorView.background as ColorDrawable
    // A background other than the splash color shows that the splash theme was replaced.
    assertNotEquals(app.getColor(R.color.splashscreen_background), background.color)
  }

  @Test
  fun backMovesTaskToBackOnAndroid11AndFinishesOnLater() {
    val sdk = Build.VERSION.SDK_INT
    val old = launch()
    try {
      // R is API 30, Android 11; the finally restores the real level so later launches and tests
      // run with it.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      old.onBackPressed()
      assertTrue(shadowOf(old).isTaskMovedToBack)
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // The second launch runs at the runner's own SDK level, where back is expected to finish the
    // activity.
    val current = launch()
    current.onBackPressed()
    assertFalse(shadowOf(current).isTaskMovedToBack)
    assertTrue(current.isFinishing)
  }
}
