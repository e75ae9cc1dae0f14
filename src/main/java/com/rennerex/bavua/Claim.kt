package com.rennerex.bavua

/**
 * The device-binding claim outcomes.
 *  - [Accepted]                — the claim succeeded.
 *  - [Rejected]                — the server rejected the key (HTTP 400).
 *  - [BelongsToAnotherAccount] — the key is bound to a different account (HTTP 409).
 *  - [Deferred]                — any other failure.
 */
sealed interface Claim {
    data object Accepted : Claim
    data class Rejected(val message: String) : Claim
    data class BelongsToAnotherAccount(val message: String) : Claim
    data object Deferred : Claim

    companion object {
        /** Classify a claim result. The HTTP code is read off the [ApiException]'s `statusCode`; a `400` is
         *  rejected, a `409` belongs to another account, and everything else defers. */
        fun of(result: Result<*>): Claim = result.fold(
            onSuccess = { Accepted },
            onFailure = { error ->
                when ((error as? ApiException)?.statusCode) {
                    // A null exception message becomes an empty string.
                    400 -> Rejected(error.message.orEmpty())
                    409 -> BelongsToAnotherAccount(error.message.orEmpty())
                    else -> Deferred
                }
            },
        )
    }
}
