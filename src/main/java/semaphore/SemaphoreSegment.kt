/*
 * Defines one segment of a semaphore's linked list of cells, built on the coroutine library's
 * Segment class. Cancelling a waiter marks its cell CANCELLED and reports the cleaned slot to the
 * base class.
 */
package semaphore

import java.util.concurrent.atomic.AtomicReferenceArray

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.internal.Segment

internal class SemaphoreSegment(id: Long, prev: SemaphoreSegment?, pointers: Int) : Segment<SemaphoreSegment>(id, prev, pointers) {
    val cells = AtomicReferenceArray<Any?>(SEGMENT_SIZE)

    /**
     * Tells the base Segment how many slots must be cleaned before the segment can be removed.
     */
    override val numberOfSlots: Int get() = SEGMENT_SIZE

    override fun onCancellation(index: Int, cause: Throwable?, context: CoroutineContext) {
        // Mark the cell as cancelled
        cells.set(index, CANCELLED)
        // Update the cancelled cells counter.
        onSlotCleaned()
    }

    override fun toString() = "SemaphoreSegment[id=$id, hashCode=${hashCode()}]"
}
