// Stand-in for androidx.credentials (not served): Credential Manager hands each request to the
// provider of its option, here the stand-in of Google's sign-in service.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import com.google.android.libraries.identity.googleid.GoogleAccounts

class CredentialManager private constructor() {
  /**
   * Only the first option is served here, whereas Credential Manager considers every option the
   * request carries.
   */
  suspend fun getCredential(context: Context, request: GetCredentialRequest) =
    GetCredentialResponse(request.credentialOptions.first().provide(context))

  suspend fun clearCredentialState(request: ClearCredentialStateRequest) = GoogleAccounts.clearCredentialState()

  companion object {
    @JvmStatic
    fun create(context: Context) = CredentialManager()
  }
}

abstract class CredentialOption {
  internal abstract fun provide(context: Context): Credential
}

open class Credential(val type: String, val data: Bundle)

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
  class Builder {
    private val options = ArrayList<CredentialOption>()

    fun addCredentialOption(option: CredentialOption) = apply { options.add(option) }

    fun build() = GetCredentialRequest(options)
  }
}

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest
