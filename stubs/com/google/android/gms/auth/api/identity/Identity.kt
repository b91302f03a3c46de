// Stand-in for Play services' authorization (not served; the service runs in Play services): it
// grants the requested scopes to the account that the app signed in with.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.content.Context
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GoogleAccounts
import java.util.UUID

object Identity {
  @JvmStatic
  fun getAuthorizationClient(context: Context) = AuthorizationClient()
}

class AuthorizationClient internal constructor() {
  fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
    // Grants every requested scope at once with random tokens; Play services may instead answer
    // with a pending intent for the user's consent.
    GoogleAccounts.signedIn ?: return Task(null, IllegalStateException("No Google account is signed in"))
    val serverAuthCode = request.serverClientId?.let { UUID.randomUUID().toString() }
    return Task(AuthorizationResult(request.requestedScopes.map { it.scopeUri }, UUID.randomUUID().toString(), serverAuthCode), null)
  }

  fun revokeAccess(request: RevokeAccessRequest): Task<Unit> = Task(GoogleAccounts.revoke(request.account.name), null)
}

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>, val serverClientId: String?) {
  class Builder internal constructor() {
    private var scopes = emptyList<Scope>()
    private var serverClientId: String? = null

    fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes }

    fun requestOfflineAccess(serverClientId: String) = apply { this.serverClientId = serverClientId }

    fun build() = AuthorizationRequest(scopes, serverClientId)
  }

  companion object {
    @JvmStatic
    fun builder() = Builder()
  }
}

class AuthorizationResult(val grantedScopes: List<String>, val accessToken: String?, val serverAuthCode: String?)

class RevokeAccessRequest private constructor(val account: Account) {
  class Builder internal constructor() {
    private lateinit var account: Account

    fun setAccount(account: Account) = apply { this.account = account }

    fun build() = RevokeAccessRequest(account)
  }

  companion object {
    @JvmStatic
    fun builder() = Builder()
  }
}
