package com.rennerex.bavua

/**
 * What the catalog has to say about this product's plans. A failed fetch is its own state,
 * not an empty catalog indistinguishable from still loading.
 */
sealed interface Plans {
  /** Fetch in flight. */
  data object Loading : Plans
  /** Not fetched. */
  data object NotLoaded : Plans
  /** Fetch failed with [failure]. */
  data class Failed(val failure: PlayFailure) : Plans
  /** Fetch landed carrying the catalog. */
  data class Loaded(val plans: List<PlayPlan>) : Plans
}
