// Stand-in for Play services' availability check (not served): Play services count as available
// when their package is installed on the device.
package com.google.android.gms.common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager

object ConnectionResult {
  const val SUCCESS = 0
  const val SERVICE_MISSING = 1
}

class GoogleApiAvailability private constructor() {
  fun isGooglePlayServicesAvailable(context: Context) = try {
    // Only checks that the package is installed; Play services also report an outdated or disabled
    // package as unavailable.
    context.packageManager.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0)
    ConnectionResult.SUCCESS
  } catch (_: PackageManager.NameNotFoundException) {
    ConnectionResult.SERVICE_MISSING
  }

  /**
   * Only SERVICE_MISSING counts here, while Play services treat several other codes as
   * user-resolvable too.
   */
  fun isUserResolvableError(errorCode: Int) = errorCode == ConnectionResult.SERVICE_MISSING

  /** Posts the notification that leads the user to install Play services. */
  fun showErrorNotification(context: Context, errorCode: Int) {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(
      NotificationChannel(GOOGLE_PLAY_SERVICES_PACKAGE, "Google Play services", NotificationManager.IMPORTANCE_DEFAULT))
    manager.notify(errorCode, Notification.Builder(context, GOOGLE_PLAY_SERVICES_PACKAGE)
      .setSmallIcon(android.R.drawable.stat_sys_warning)
      .setContentTitle("Get Google Play services")
      .build())
  }

  companion object {
    const val GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms"
    private val instance = GoogleApiAvailability()

    @JvmStatic
    fun getInstance() = instance
  }
}
