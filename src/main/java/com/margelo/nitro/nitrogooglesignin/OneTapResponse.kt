/*
 * Every response carries one of the three type strings below; only SUCCESS fills the token and
 * user fields, and the other two leave them all null.
 */
package com.margelo.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/** A sign-in's answer: [SUCCESS] with the id token and the user, [NO_SAVED_CREDENTIAL_FOUND] or [CANCELLED]. */
@DoNotStrip
@Keep
data class OneTapResponse(
  val type: String,
  val idToken: String? = null,
  val id: String? = null,
  val email: String? = null,
  val name: String? = null,
  val givenName: String? = null,
  val familyName: String? = null,
  val photo: String? = null,
) {
  companion object {
    const val SUCCESS = "success"
    const val NO_SAVED_CREDENTIAL_FOUND = "noSavedCredentialFound"
    const val CANCELLED = "cancelled"
  }
}
