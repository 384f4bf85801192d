/*
 * Declares two module-internal constants: a segment size of 16 cells and the CANCELLED marker
 * symbol.
 */
package semaphore

import kotlinx.coroutines.internal.Symbol

internal const val SEGMENT_SIZE = 16

/** Marks the cell of a cancelled waiter. */
internal val CANCELLED = Symbol("CANCELLED")
