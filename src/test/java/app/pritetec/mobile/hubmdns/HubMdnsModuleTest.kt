/*
 * Drives HubMdnsModule through the Expo module registry of a started host, using Robolectric's NSD
 * and Wi-Fi shadows to see what the module registers. Tests call module functions by name, act as
 * the system by invoking the registered listeners, and compare the events sent, in order, with the
 * expected ones.
 */
package app.pritetec.mobile.hubmdns

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import app.pritetec.mobile.MainActivity
import app.pritetec.mobile.MainApplication
import expo.modules.kotlin.AppContext
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HubMdnsModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
  private val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
  private val events = ArrayList<Pair<String, Map<String, Any?>?>>()
  /**
   * Lazy because the module exists only after the activity set up in launch has started the host.
   */
  private val hub by lazy { (app.reactHost.getNativeModule("ExpoModulesCore") as AppContext).getModule("HubMdns")!! }

  @Before
  fun launch() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    for (event in hub.events) hub.addListener(event) { events.add(event to it) }
  }

  private fun browsers() = nsd.getDiscoveryListeners("_verdalia-hub._tcp").orEmpty()

  private fun callbacks(info: NsdServiceInfo) = nsd.getServiceInfoCallbacks(info).orEmpty()

  private fun resolves(info: NsdServiceInfo) = nsd.getResolveListeners(info).orEmpty()

  /**
   * Without hosts the info has no addresses; the valueless ready attribute is expected back as an
   * empty string.
   */
  private fun service(name: String, vararg hosts: String) = NsdServiceInfo().apply {
    serviceName = name
    serviceType = "_verdalia-hub._tcp"
    if (hosts.isNotEmpty()) hostAddresses = hosts.map(InetAddress::getByName)
    port = 8443
    setAttribute("v", "2")
    setAttribute("ready", null as String?)
  }

  private fun found(name: String, ip: String) = "onFound" to mapOf(
    "key" to name, "name" to name, "ip" to ip, "port" to 8443, "txt" to mapOf("v" to "2", "ready" to ""))

  @Test
  fun surfaceNamesPermissionAndEvents() {
    assertEquals("HubMdns", hub.name)
    assertEquals("not-required", hub.constants["initialPermission"])
    assertEquals(setOf("onFound", "onLost", "onPermission"), hub.events)
  }

  @Test
  fun foundHubsAreSentWithTheirIpv4AddressAndLostOnesByKey() {
    hub.call("start")
    val browser = browsers().single()
    val hubs = listOf(service("hub-a"), service("hub-b"), service("hub-v6"))
    // hub-a is found twice, but the check below shows it gets only one info callback.
    hubs.forEach(browser::onServiceFound)
    browser.onServiceFound(hubs[0])
    assertEquals(1, callbacks(hubs[0]).size)
    // hub-a has an IPv6 and an IPv4 address and is sent with the IPv4 one; hub-v6 has only IPv6
    // and is never sent.
    callbacks(hubs[0]).single().onServiceUpdated(service("hub-a", "fe80::1", "192.168.1.20"))
    callbacks(hubs[1]).single().onServiceUpdated(service("hub-b", "10.0.0.5"))
    callbacks(hubs[2]).single().onServiceUpdated(service("hub-v6", "fe80::2"))
    // Losing hub-a unregisters its info callback and sends onLost keyed by its name.
    browser.onServiceLost(hubs[0])
    assertTrue(callbacks(hubs[0]).isEmpty())
    assertEquals(listOf(found("hub-a", "192.168.1.20"), found("hub-b", "10.0.0.5"),
      "onLost" to mapOf("key" to "hub-a")), events)
  }

  @Test
  fun startBrowsesOnceAndStopOrHostDestroyEndsIt() {
    hub.call("start")
    // A second start neither browses again nor takes a second Wi-Fi lock.
    hub.call("start")
    assertEquals(1, browsers().size)
    assertEquals(1, wifi.activeLockCount)
    val hubA = service("hub-a")
    browsers().single().onServiceFound(hubA)
    // stop ends browsing, unregisters the found hub's info callback and releases the lock.
    hub.call("stop")
    assertTrue(browsers().isEmpty())
    assertTrue(callbacks(hubA).isEmpty())
    assertEquals(0, wifi.activeLockCount)
    hub.call("start")
    assertEquals(1, browsers().size)
    // Destroying the host invalidates its modules, which must end browsing without a stop call.
    app.reactHost.destroy()
    assertTrue(browsers().isEmpty())
  }

  @Test
  fun beforeAndroid14ResolvesOneAtATimeRetryingAlreadyActiveTwice() {
    val sdk = Build.VERSION.SDK_INT
    // TIRAMISU is API 33, Android 13, where the module resolves services instead of using info
    // callbacks.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
    try {
      hub.call("start")
      val (a, b, c) = listOf(service("hub-a"), service("hub-b"), service("hub-c"))
      listOf(a, b, c).forEach(browsers().single()::onServiceFound)
      // Only the first found service is resolving; the others wait in order.
      assertEquals(listOf(1, 0, 0), listOf(a, b, c).map { resolves(it).size })
      fun fail(info: NsdServiceInfo, code: Int) = resolves(info).last().onResolveFailed(info, code)
      // Traced: a fails as already active and goes behind b and c; b resolves and is sent; c fails
      // with another error and is dropped; a's second attempt fails the same way, and its third
      // attempt's failure ends it. That gives three resolves for a and one each for b and c.
      fail(a, NsdManager.FAILURE_ALREADY_ACTIVE)
      resolves(b).single().onServiceResolved(service("hub-b").apply { host = InetAddress.getByName("10.0.0.5") })
      fail(c, NsdManager.FAILURE_INTERNAL_ERROR)
      fail(a, NsdManager.FAILURE_ALREADY_ACTIVE)
      fail(a, NsdManager.FAILURE_ALREADY_ACTIVE)
      assertEquals(listOf(3, 1, 1), listOf(a, b, c).map { resolves(it).size })
      assertEquals(listOf(found("hub-b", "10.0.0.5")), events)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
