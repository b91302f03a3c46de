/*
 * Serves the JS side's Google sign-in calls on Android. configure stores the web client id and
 * nonce that every later request reads, and any request made before configure rejects its promise.
 * The three sign-in calls differ only in the credential option they pass to one shared path, which
 * turns the credential, or a cancel or no-credential error, into a OneTapResponse. Scope requests
 * and revocation instead await Play services Tasks inside the promise's coroutine.
 */
package com.margelo.nitro.nitrogooglesignin

import android.accounts.Account
import android.content.Context
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.margelo.nitro.core.Promise
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

/**
 * NitroGoogleSignin over Credential Manager with Google ID credentials, and Play services for
 * availability and authorization.
 */
class HybridNitroGoogleSignin(private val context: Context) : HybridNitroGoogleSigninSpec() {
  private val credentialManager = CredentialManager.create(context)
  /**
   * Null until configure; each call replaces it, so later requests use the latest web client id
   * and nonce.
   */
  private var params: OneTapConfigureParams? = null

  override fun configure(params: OneTapConfigureParams) {
    this.params = params
  }

  override fun checkPlayServices(showErrorResolutionDialog: Boolean?) = Promise.async {
    val availability = GoogleApiAvailability.getInstance()
    val status = availability.isGooglePlayServicesAvailable(context)
    if (status != ConnectionResult.SUCCESS) {
      // Unless told not to (null included), the user is shown how to resolve the error.
      if (showErrorResolutionDialog != false && availability.isUserResolvableError(status)) {
        availability.showErrorNotification(context, status)
      }
      throw IllegalStateException("Google Play services are not available (status $status)")
    }
  }

  /** Offers every account on the device, so that the user can sign up with any of them. */
  override fun createAccount() = getCredential { googleIdOption(it, authorizedOnly = false) }

  /** Offers only the accounts that signed in to this app before. */
  override fun signIn() = getCredential { googleIdOption(it, authorizedOnly = true) }

  /**
   * The explicit flow takes the same web client id and nonce but has no authorized-account filter,
   * so any device account can be chosen.
   */
  override fun presentExplicitSignIn() = getCredential {
    GetSignInWithGoogleOption.Builder(it.webClientId).setNonce(it.nonce).build()
  }

  /**
   * Each string becomes one Scope; asking offline access for the web client id is what requests a
   * server auth code in the result.
   */
  override fun requestScopes(scopes: Array<String>) = Promise.async {
    val request = AuthorizationRequest.builder()
      .setRequestedScopes(scopes.map { Scope(it) })
      .requestOfflineAccess(configured().webClientId)
      .build()
    // await suspends until the Task settles, so a failed authorization rejects this promise with
    // the Task's exception.
    val result = Identity.getAuthorizationClient(context).authorize(request).await()
    OneTapAuthorizationResult(result.grantedScopes.toTypedArray(), result.accessToken, result.serverAuthCode)
  }

  override fun revokeAccess(emailOrUniqueId: String) = Promise.async {
    val request = RevokeAccessRequest.builder().setAccount(Account(emailOrUniqueId, "com.google")).build()
    Identity.getAuthorizationClient(context).revokeAccess(request).await()
  }

  override fun signOut() = Promise.async {
    // Only clears the stored credential state; the app's authorization stays until revokeAccess,
    // so a later signIn can still succeed.
    credentialManager.clearCredentialState(ClearCredentialStateRequest())
  }

  /**
   * Runs inside each promise's block, so a missing configure rejects that promise with this
   * message rather than throwing to the caller.
   */
  private fun configured() = checkNotNull(params) { "NitroGoogleSignin.configure must be called first" }

  /**
   * With the filter on, only accounts that already authorized this app are offered, so a new user
   * gets no credential and signIn answers NO_SAVED_CREDENTIAL_FOUND.
   */
  private fun googleIdOption(params: OneTapConfigureParams, authorizedOnly: Boolean) =
    GetGoogleIdOption.Builder()
      .setFilterByAuthorizedAccounts(authorizedOnly)
      .setServerClientId(params.webClientId)
      .setNonce(params.nonce)
      .build()

  /**
   * The option is built from the configured params, so an unconfigured call fails before any
   * request is made. No credential and a user cancel resolve with those types; any other exception
   * rejects the promise.
   */
  private fun getCredential(option: (OneTapConfigureParams) -> CredentialOption) = Promise.async {
    val request = GetCredentialRequest.Builder().addCredentialOption(option(configured())).build()
    try {
      val response = credentialManager.getCredential(context, request)
      val credential = GoogleIdTokenCredential.createFrom(response.credential.data)
      // The email comes from the credential's id and the id field from the token's subject claim;
      // photo stays null when there is no picture URI.
      OneTapResponse(
        OneTapResponse.SUCCESS,
        idToken = credential.idToken,
        id = subjectOf(credential.idToken),
        email = credential.id,
        name = credential.displayName,
        givenName = credential.givenName,
        familyName = credential.familyName,
        photo = credential.profilePictureUri?.toString(),
      )
    } catch (_: NoCredentialException) {
      OneTapResponse(OneTapResponse.NO_SAVED_CREDENTIAL_FOUND)
    } catch (_: GetCredentialCancellationException) {
      OneTapResponse(OneTapResponse.CANCELLED)
    }
  }

  /** The user's unique id: the subject claim of the id token. */
  private fun subjectOf(idToken: String) =
    JSONObject(String(Base64.decode(idToken.split('.')[1], Base64.URL_SAFE))).getString("sub")

  /**
   * Bridges a Play services Task into the coroutine: success resumes with the Task's result, and
   * failure resumes by throwing its exception.
   */
  private suspend fun <T> Task<T>.await(): T = suspendCoroutine { continuation ->
    addOnSuccessListener { continuation.resume(it) }.addOnFailureListener { continuation.resumeWithException(it) }
  }
}
