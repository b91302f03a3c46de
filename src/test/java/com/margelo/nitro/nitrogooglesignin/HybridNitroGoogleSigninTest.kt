/*
 * Exercises the Google sign-in object as the JS side gets it, from the Nitro registry after the
 * main activity has started the host. The credential, authorization and Play services classes it
 * runs against work on the Robolectric device's accounts and packages, so tests add those and then
 * read each promise's result synchronously.
 */
package com.margelo.nitro.nitrogooglesignin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.util.Base64
import app.pritetec.mobile.MainActivity
import com.google.android.libraries.identity.googleid.GoogleAccounts
import com.margelo.nitro.core.HybridObjectRegistry
import com.margelo.nitro.core.Promise
import com.margelo.nitro.nitrogooglesignin.OneTapResponse.Companion.CANCELLED
import com.margelo.nitro.nitrogooglesignin.OneTapResponse.Companion.NO_SAVED_CREDENTIAL_FOUND
import com.margelo.nitro.nitrogooglesignin.OneTapResponse.Companion.SUCCESS
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HybridNitroGoogleSigninTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var signin: HybridNitroGoogleSigninSpec
  private val scope = "https://www.googleapis.com/auth/drive.readonly"

  @Before
  fun launch() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    // The cast works because the package registered its constructor while the launched activity
    // started the host.
    signin = HybridObjectRegistry.createHybridObject("NitroGoogleSignin") as HybridNitroGoogleSigninSpec
  }

  /**
   * Reads the result right after then registers; this relies on the promise having settled
   * already, or the !! throws.
   */
  private fun <T> Promise<T>.outcome(): Result<T> {
    var outcome: Result<T>? = null
    then { outcome = it }
    return outcome!!
  }

  private fun Promise<OneTapResponse>.type() = outcome().getOrThrow().type

  /** The test's own account on the device, signed up to the app unless [signUp] is false. */
  private fun account(email: String, signUp: Boolean = true) {
    val account = Account(email, "com.google")
    shadowOf(AccountManager.get(app)).addAccount(account)
    AccountManager.get(app).setUserData(account, "givenName", "Ada")
    AccountManager.get(app).setUserData(account, "familyName", "Lovelace")
    // The nonce set here is what the id token's nonce claim must carry.
    signin.configure(OneTapConfigureParams("web-client", nonce = "n-1"))
    // Signing up through createAccount authorizes the account, which signIn needs in order to find
    // it.
    if (signUp) assertEquals(SUCCESS, signin.createAccount().type())
  }

  @Test
  fun signInNeedsConfigureThenFindsNoCredentialWithoutAccounts() {
    // Before configure the promise rejects rather than throwing.
    assertTrue(signin.signIn().outcome().isFailure)
    signin.configure(OneTapConfigureParams("web-client"))
    assertEquals(NO_SAVED_CREDENTIAL_FOUND, signin.signIn().type())
    assertEquals(NO_SAVED_CREDENTIAL_FOUND, signin.createAccount().type())
  }

  @Test
  fun createAccountAnswersTheUserWithATokenForTheClientAndSignInThenFindsIt() {
    account("ada@example.com", signUp = false)
    // signIn offers only authorized accounts, so an account that never signed up gives no
    // credential.
    assertEquals(NO_SAVED_CREDENTIAL_FOUND, signin.signIn().type())
    val created = signin.createAccount().outcome().getOrThrow()
    // The display name is expected to be the given and family names joined by a space.
    assertEquals(listOf(SUCCESS, "ada@example.com", "Ada Lovelace", "Ada", "Lovelace", null),
      with(created) { listOf(type, email, name, givenName, familyName, photo) })
    // Decodes the token's payload segment as the code under test does, to check the audience, the
    // nonce and that the subject equals the returned id.
    val claims = JSONObject(String(Base64.decode(created.idToken!!.split('.')[1], Base64.URL_SAFE)))
    assertEquals(listOf("web-client", "n-1", created.id), listOf(claims["aud"], claims["nonce"], claims["sub"]))
    // Data class equality means the later calls return the same fields and the same token.
    assertEquals(created, signin.signIn().outcome().getOrThrow())
    assertEquals(created, signin.presentExplicitSignIn().outcome().getOrThrow())
  }

  @Test
  fun userCancellingAnswersCancelled() {
    account("grace@example.com", signUp = false)
    // The flag is global, so the finally resets it for the other tests.
    GoogleAccounts.userCancels = true
    try {
      assertEquals(CANCELLED, signin.presentExplicitSignIn().type())
    } finally {
      GoogleAccounts.userCancels = false
    }
  }

  @Test
  fun requestScopesAnswersGrantedScopesAndTokens() {
    account("alan@example.com")
    val result = signin.requestScopes(arrayOf(scope)).outcome().getOrThrow()
    assertEquals(listOf(scope), result.grantedScopes.toList())
    assertNotNull(result.accessToken)
    // A server auth code is present because requestScopes asks offline access for the web client
    // id.
    assertNotNull(result.serverAuthCode)
  }

  @Test
  fun signOutClearsTheCredentialStateAndRevokeAccessTheSignUp() {
    account("edsger@example.com")
    // After sign-out, authorization fails, yet signIn still finds the authorized account; only
    // revokeAccess removes it, after which signIn finds none.
    signin.signOut().outcome().getOrThrow()
    assertTrue(signin.requestScopes(arrayOf(scope)).outcome().isFailure)
    assertEquals(SUCCESS, signin.signIn().type())
    signin.revokeAccess("edsger@example.com").outcome().getOrThrow()
    assertEquals(NO_SAVED_CREDENTIAL_FOUND, signin.signIn().type())
  }

  @Test
  fun checkPlayServicesResolvesOnlyWhenInstalledAndShowsTheFixUnlessToldNot() {
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    // No Play services package is installed at first: false rejects without a notification, null
    // rejects and posts one, and installing the package makes the check pass.
    assertTrue(signin.checkPlayServices(false).outcome().isFailure)
    assertEquals(0, notifications.allNotifications.size)
    assertTrue(signin.checkPlayServices(null).outcome().isFailure)
    assertEquals(1, notifications.allNotifications.size)
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    assertTrue(signin.checkPlayServices(null).outcome().isSuccess)
  }
}
