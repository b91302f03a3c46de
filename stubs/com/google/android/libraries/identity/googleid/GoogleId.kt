// Stand-in for Google's sign-in service and its googleid library (not served; the service runs in
// Play services). It answers each request from the request itself and from the device's Google
// accounts: AccountManager's accounts of type "com.google", none unless a test's own call adds one.
package com.google.android.libraries.identity.googleid

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.credentials.Credential
import androidx.credentials.CredentialOption
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import java.util.UUID
import org.json.JSONObject

/**
 * The device's Google accounts as the sign-in service sees them (user data keys givenName,
 * familyName and photo), which of them have signed in to this app, and which one the app holds.
 */
object GoogleAccounts {
  const val ACCOUNT_TYPE = "com.google"

  /** The user dismisses the account picker; only a test's own call sets it. */
  @Volatile
  var userCancels = false
  private val authorized = HashSet<String>()

  /** The account whose credential the app holds, until its credential state is cleared. */
  var signedIn: Account? = null
    private set

  private fun idOf(email: String) = UUID.nameUUIDFromBytes(email.toByteArray()).toString()

  /** The user picks the first account offered; it is then authorized for this app. */
  @Synchronized
  internal fun signIn(context: Context, authorizedOnly: Boolean, clientId: String, nonce: String?): Credential {
    val manager = AccountManager.get(context)
    val account = manager.getAccountsByType(ACCOUNT_TYPE)
      .firstOrNull { !authorizedOnly || it.name in authorized } ?: throw NoCredentialException()
    if (userCancels) throw GetCredentialCancellationException()
    authorized.add(account.name)
    signedIn = account
    val data = Bundle()
    for (key in listOf("givenName", "familyName", "photo")) data.putString(key, manager.getUserData(account, key))
    val name = listOfNotNull(data.getString("givenName"), data.getString("familyName")).joinToString(" ").ifEmpty { null }
    // Unlike Google's ID tokens, these claims carry no iat or exp, and sub is a name-based UUID of
    // the email rather than Google's numeric account id.
    val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
      .put("sub", idOf(account.name)).put("email", account.name).put("name", name).put("nonce", nonce)
    // Unsigned: no key of Google's is to be had here.
    val token = listOf(JSONObject().put("alg", "none"), claims).joinToString(".", postfix = ".") {
      Base64.encodeToString(it.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
    data.putString("id", account.name)
    data.putString("idToken", token)
    data.putString("displayName", name)
    return GoogleIdTokenCredential.createFrom(data)
  }

  @Synchronized
  internal fun clearCredentialState() {
    signedIn = null
  }

  @Synchronized
  internal fun revoke(emailOrId: String) {
    fun matches(email: String) = email == emailOrId || idOf(email) == emailOrId
    authorized.removeAll(::matches)
    if (signedIn?.name?.let(::matches) == true) signedIn = null
  }
}

class GetGoogleIdOption private constructor(
  private val serverClientId: String,
  private val nonce: String?,
  private val filterByAuthorizedAccounts: Boolean,
) : CredentialOption() {
  override fun provide(context: Context) =
    GoogleAccounts.signIn(context, filterByAuthorizedAccounts, serverClientId, nonce)

  class Builder {
    private var serverClientId = ""
    private var nonce: String? = null
    private var filterByAuthorizedAccounts = true

    fun setServerClientId(serverClientId: String) = apply { this.serverClientId = serverClientId }

    fun setNonce(nonce: String?) = apply { this.nonce = nonce }

    fun setFilterByAuthorizedAccounts(filter: Boolean) = apply { filterByAuthorizedAccounts = filter }

    fun build() = GetGoogleIdOption(serverClientId, nonce, filterByAuthorizedAccounts)
  }
}

/** The "Sign in with Google" flow: every account on the device is offered. */
class GetSignInWithGoogleOption private constructor(
  private val serverClientId: String,
  private val nonce: String?,
) : CredentialOption() {
  override fun provide(context: Context) = GoogleAccounts.signIn(context, false, serverClientId, nonce)

  class Builder(private val serverClientId: String) {
    private var nonce: String? = null

    fun setNonce(nonce: String?) = apply { this.nonce = nonce }

    fun build() = GetSignInWithGoogleOption(serverClientId, nonce)
  }
}

class GoogleIdTokenCredential private constructor(data: Bundle) : Credential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data) {
  /**
   * A Bundle without id or idToken fails here with a NullPointerException, whereas the googleid
   * library's createFrom throws GoogleIdTokenParsingException.
   */
  val id = data.getString("id")!!
  val idToken = data.getString("idToken")!!
  val displayName = data.getString("displayName")
  val givenName = data.getString("givenName")
  val familyName = data.getString("familyName")
  val profilePictureUri = data.getString("photo")?.let(Uri::parse)

  companion object {
    const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

    @JvmStatic
    fun createFrom(data: Bundle) = GoogleIdTokenCredential(data)
  }
}
