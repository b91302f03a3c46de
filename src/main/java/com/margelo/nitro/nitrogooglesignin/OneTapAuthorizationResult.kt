/*
 * Carries requestScopes' answer to JS: the granted scopes, plus an access token and server auth
 * code that may be null.
 */
package com.margelo.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
class OneTapAuthorizationResult(
  val grantedScopes: Array<String>,
  val accessToken: String?,
  val serverAuthCode: String?,
)
