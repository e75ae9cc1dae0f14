/*
 * Classifies Play Store failures; PlayStoreException carries one as its failure property.
 */
package com.rennerex.bavua

enum class PlayFailure { UNAVAILABLE, CANCELLED, ALREADY_OWNED, OTHER }
