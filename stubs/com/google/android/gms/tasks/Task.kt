// Stand-in for Play services' Task (not served): the outcome of a call that the stand-in answered.
package com.google.android.gms.tasks

class Task<T> internal constructor(private val result: T?, private val exception: Exception?) {
  @Suppress("UNCHECKED_CAST")
  fun addOnSuccessListener(listener: (T) -> Unit) = apply { if (exception == null) listener(result as T) }

  fun addOnFailureListener(listener: (Exception) -> Unit) = apply { exception?.let(listener) }
}
