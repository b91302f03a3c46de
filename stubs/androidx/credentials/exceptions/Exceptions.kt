// Stand-in for androidx.credentials' exceptions (not served).
package androidx.credentials.exceptions

/**
 * These extend Exception here; androidx.credentials' versions extend GetCredentialException.
 */
class NoCredentialException : Exception("No credential is available")

class GetCredentialCancellationException : Exception("The user cancelled")
