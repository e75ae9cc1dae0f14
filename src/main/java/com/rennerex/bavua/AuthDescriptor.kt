/*
 * Pairs an optional client certificate fingerprint with whether a PIN is required.
 */
package com.rennerex.bavua

data class AuthDescriptor(
    val clientCertificateFingerprint: String?,
    val pinRequired: Boolean,
)
