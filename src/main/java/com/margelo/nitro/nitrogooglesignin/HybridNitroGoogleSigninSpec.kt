/*
 * Defines the abstract Kotlin side of a HybridObject for Google sign-in; a subclass implements
 * configure plus asynchronous sign-in, account creation, scope, revocation and sign-out calls.
 * Every method except configure returns a Promise. createCxxPart pairs each instance with a
 * CxxPart whose native initHybrid supplies the HybridData.
 */
package com.margelo.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.margelo.nitro.core.HybridObject
import com.margelo.nitro.core.Promise

/**
 * A Kotlin class representing the NitroGoogleSignin HybridObject.
 * Implement this abstract class to create Kotlin-based instances of NitroGoogleSignin.
 */
@DoNotStrip
@Keep
@Suppress(
  "KotlinJniMissingFunction", "PropertyName", "RedundantSuppression", "unused",
  "RedundantUnitReturnType", "SimpleRedundantLet", "LocalVariableName", "PrivatePropertyName", "FunctionName"
)
abstract class HybridNitroGoogleSigninSpec
  : HybridObject() {
  // Keep and DoNotStrip stop code shrinkers from removing or renaming this class, so native code
  // can still find it by name.
  @DoNotStrip
  @Keep
  protected class CxxPart @DoNotStrip @Keep constructor(javaPart: HybridNitroGoogleSigninSpec): HybridObject.CxxPart(javaPart) {
    @DoNotStrip
    @Keep
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridNitroGoogleSigninSpec"
  }

  @Keep
  @DoNotStrip
  override fun toString(): String {
    return "[HybridObject NitroGoogleSignin]"
  }

  @Keep
  @DoNotStrip
  override fun createCxxPart(): CxxPart {
    // Passes this instance so the native half is bound to it.
    return CxxPart(this)
  }

  // Methods
  abstract fun configure(params: OneTapConfigureParams): Unit

  // The nullable flag lets callers omit the choice; how null is handled is left to the subclass.
  abstract fun checkPlayServices(showErrorResolutionDialog: Boolean?): Promise<Unit>

  abstract fun createAccount(): Promise<OneTapResponse>

  abstract fun requestScopes(scopes: Array<String>): Promise<OneTapAuthorizationResult>

  abstract fun signIn(): Promise<OneTapResponse>

  abstract fun presentExplicitSignIn(): Promise<OneTapResponse>

  abstract fun revokeAccess(emailOrUniqueId: String): Promise<Unit>

  abstract fun signOut(): Promise<Unit>
}
