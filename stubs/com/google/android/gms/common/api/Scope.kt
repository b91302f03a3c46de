// Stand-in for Play services' Scope (not served).
package com.google.android.gms.common.api

class Scope(val scopeUri: String)
