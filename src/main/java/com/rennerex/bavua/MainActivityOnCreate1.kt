package com.rennerex.bavua

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to [MainActivity.onRefusedForPlan].
 */
internal class MainActivityOnCreate1(private val target: Any) : FunctionReferenceImpl(
    1,
    target,
    MainActivity::class.java,
    "onRefusedForPlan",
    "onRefusedForPlan(Lcom/rennerex/bavua/ApiException;)V",
    0,
), Function1<ApiException, Unit> {
    /**
     * Target must be a MainActivity; any other receiver fails here with ClassCastException on each
     * call.
     */
    override fun invoke(exception: ApiException) {
        (target as MainActivity).onRefusedForPlan(exception)
    }
}
