package app.pritetec.mobile.hubmdns

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.Inet4Address

/**
 * Thin mDNS/DNS-SD discovery for `_verdalia-hub._tcp` — emits onFound / onLost
 * over the Expo module event bus, implemented with Android `NsdManager`.
 *
 * Android needs no runtime permission to start/stop discovery, so the
 * `initialPermission` constant reports "not-required".
 */
class HubMdnsModule : Module() {
  private var nsdManager: NsdManager? = null
  private var discoveryListener: NsdManager.DiscoveryListener? = null
  private var multicastLock: WifiManager.MulticastLock? = null
  // One-shot resolve (API < 34) is serialized: NsdManager rejects concurrent
  // resolveService() calls with "alreadyActive". Found services queue here
  // and drain one at a time.
  private val pendingResolves = ArrayDeque<NsdServiceInfo>()
  private var resolveInFlight = false
  private val resolveAttempts = HashMap<String, Int>()
  // Live-update listeners (API 34+), one per discovered service, keyed by
  // service name.
  private val infoCallbacks = HashMap<String, NsdManager.ServiceInfoCallback>()

  override fun definition() = ModuleDefinition {
    Name("HubMdns")

    // mDNS needs no Android runtime permission.
    Constants("initialPermission" to "not-required")

    Events("onFound", "onLost", "onPermission")

    Function("start") { startBrowse() }
    Function("stop") { stopBrowse() }

    OnDestroy { stopBrowse() }
  }

  @Synchronized
  private fun startBrowse() {
    // Repeated start calls are no-ops while discovery is active.
    if (discoveryListener != null) return
    val context = appContext.reactContext?.applicationContext ?: return
    val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    nsdManager = manager

    // Multicast locks are best-effort: a SecurityException must degrade to
    // "discovery may not work", never crash the app.
    acquireMulticastLock(context)

    val listener = object : NsdManager.DiscoveryListener {
      override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        // Discovery refused — clean up so a later start can retry.
        stopBrowse()
      }
      override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
      override fun onDiscoveryStarted(serviceType: String) {}
      override fun onDiscoveryStopped(serviceType: String) {}

      override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        handleFound(serviceInfo)
      }

      override fun onServiceLost(serviceInfo: NsdServiceInfo) {
        handleLost(serviceInfo)
      }
    }
    // Stored before discoverServices so an immediate onStartDiscoveryFailed can find and stop this
    // listener through stopBrowse.
    discoveryListener = listener
    manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
  }

  @Synchronized
  private fun stopBrowse() {
    val manager = nsdManager
    discoveryListener?.let { listener ->
      try {
        manager?.stopServiceDiscovery(listener)
      } catch (_: IllegalArgumentException) {
        // listener was never registered / already stopped
      }
    }
    // Cleared even when the stop call threw, so a later start is not blocked.
    discoveryListener = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      infoCallbacks.values.forEach { callback ->
        try {
          manager?.unregisterServiceInfoCallback(callback)
        } catch (_: IllegalArgumentException) {
          // already unregistered
        }
      }
    }
    infoCallbacks.clear()
    pendingResolves.clear()
    resolveAttempts.clear()
    resolveInFlight = false
    multicastLock?.let { lock ->
      if (lock.isHeld) lock.release()
    }
    multicastLock = null
    nsdManager = null
  }

  private fun acquireMulticastLock(context: Context) {
    try {
      val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
      multicastLock = wifi.createMulticastLock(MULTICAST_LOCK_TAG).apply {
        // Not reference-counted, so the single release in stopBrowse frees the lock.
        setReferenceCounted(false)
        acquire()
      }
    } catch (_: SecurityException) {
      multicastLock = null
    }
  }

  @Synchronized
  private fun handleFound(serviceInfo: NsdServiceInfo) {
    val key = serviceInfo.serviceName ?: return
    // Finds arriving after stop are ignored because stopBrowse nulls the manager.
    val manager = nsdManager ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // API 34+ keeps the record live until unregistered — onServiceUpdated
      // delivers new IPs/TXT for the life of the registration. Dedup repeated
      // found events for an already-tracked service; the existing callback stays
      // registered, so no update event is missed.
      if (infoCallbacks.containsKey(key)) return
      val callback = object : NsdManager.ServiceInfoCallback {
        override fun onServiceUpdated(updated: NsdServiceInfo) {
          emitFound(key, updated)
        }
        // Loss is reported through the discovery listener's onServiceLost, which calls handleLost.
        override fun onServiceLost() {}
        override fun onServiceInfoCallbackUnregistered() {}
        override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
          clearInfoCallback(key)
        }
      }
      // Stored before registering so that a registration-failure callback finds and removes this
      // entry.
      infoCallbacks[key] = callback
      // The inline executor runs callbacks on the thread NsdManager delivers them on. No extra
      // thread hop happens before emitFound.
      manager.registerServiceInfoCallback(serviceInfo, { runnable -> runnable.run() }, callback)
    } else {
      // Legacy one-shot resolve, serialized so concurrent finds don't trigger
      // alreadyActive.
      pendingResolves.add(serviceInfo)
      resolveNextIfIdle(manager)
    }
  }

  @Synchronized
  private fun clearInfoCallback(key: String) {
    infoCallbacks.remove(key)
  }

  @Synchronized
  private fun handleLost(serviceInfo: NsdServiceInfo) {
    val key = serviceInfo.serviceName ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      infoCallbacks.remove(key)?.let { callback ->
        try {
          nsdManager?.unregisterServiceInfoCallback(callback)
        } catch (_: IllegalArgumentException) {
          // already unregistered
        }
      }
    } else {
      // Drop any queued-but-not-yet-resolved entry for this service.
      pendingResolves.removeAll { it.serviceName == key }
      // Resetting the count gives a re-found service a fresh retry budget.
      resolveAttempts.remove(key)
    }
    // onLost is sent even for a service that never produced onFound.
    sendEvent("onLost", mapOf("key" to key))
  }

  @Synchronized
  private fun resolveNextIfIdle(manager: NsdManager) {
    if (resolveInFlight) return
    // Skip services whose serviceName is missing and try the next one so an
    // unidentifiable entry doesn't wedge the resolve queue.
    val next = pendingResolves.removeFirstOrNull() ?: return
    val key = next.serviceName
    if (key == null) {
      // Each call removes one entry, so this recursion ends once the queue is empty.
      resolveNextIfIdle(manager)
      return
    }
    // Set before resolveService; only finishResolve or retryResolve clear it, so exactly one
    // resolve is outstanding.
    resolveInFlight = true
    manager.resolveService(next, object : NsdManager.ResolveListener {
      override fun onServiceResolved(resolved: NsdServiceInfo) {
        emitFound(key, resolved)
        finishResolve(manager)
      }
      override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        // An alreadyActive failure gets a bounded retry; stop re-queueing once
        // the attempt budget is exhausted.
        retryResolve(manager, next, key, errorCode)
      }
    })
  }

  @Synchronized
  private fun finishResolve(manager: NsdManager) {
    resolveInFlight = false
    resolveNextIfIdle(manager)
  }

  @Synchronized
  private fun retryResolve(manager: NsdManager, info: NsdServiceInfo, key: String, errorCode: Int) {
    resolveInFlight = false
    if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
      val attempts = (resolveAttempts[key] ?: 0) + 1
      resolveAttempts[key] = attempts
      // With a budget of 3, the first and second alreadyActive failures re-queue the service at
      // the back, and the third drops it. Other error codes are never retried.
      if (attempts < MAX_RESOLVE_ATTEMPTS) pendingResolves.add(info)
    }
    resolveNextIfIdle(manager)
  }

  /**
   * Returns without an event when the service has no IPv4 address.
   */
  private fun emitFound(key: String, resolved: NsdServiceInfo) {
    // Only an IPv4 address is reported; an IPv6-only service is dropped here.
    val ip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      resolved.hostAddresses.filterIsInstance<Inet4Address>().firstOrNull()
    } else {
      @Suppress("DEPRECATION")
      resolved.host as? Inet4Address
    }?.hostAddress ?: return

    val txt = HashMap<String, String>()
    for ((attr, value) in resolved.attributes) {
      // A valueless TXT key maps to an empty string. Values are decoded as UTF-8.
      txt[attr] = value?.toString(Charsets.UTF_8) ?: ""
    }

    sendEvent(
      "onFound",
      mapOf(
        "key" to key,
        "name" to key,
        "ip" to ip,
        "port" to resolved.port,
        "txt" to txt
      )
    )
  }

  private companion object {
    const val SERVICE_TYPE = "_verdalia-hub._tcp"
    const val MULTICAST_LOCK_TAG = "verdalia-hub-mdns"
    const val MAX_RESOLVE_ATTEMPTS = 3
  }
}
