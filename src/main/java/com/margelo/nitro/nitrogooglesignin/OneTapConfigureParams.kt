package com.margelo.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/** What configure gives: the web client id that id tokens are for, and a nonce a request may carry. */
@DoNotStrip
@Keep
data class OneTapConfigureParams(val webClientId: String, val nonce: String? = null)
