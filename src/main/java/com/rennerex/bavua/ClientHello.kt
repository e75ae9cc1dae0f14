/*
 * Groups device identity, app version, capabilities, transport, auth and requested display mode in
 * one value.
 */
package com.rennerex.bavua

data class ClientHello(
    val deviceId: String,
    val operatingSystem: String,
    val appVersion: String,
    val capabilities: CapabilityDescriptor,
    val transport: TransportDescriptor,
    val auth: AuthDescriptor,
    val displayRequest: DisplayModeRequest,
)
