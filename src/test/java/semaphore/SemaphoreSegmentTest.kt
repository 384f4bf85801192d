/*
 * Links three segments, cancels all but the last cell of the middle one and checks that the cells
 * read CANCELLED while middle stays linked; cancelling its last cell then links first and last
 * directly.
 */
package semaphore

import kotlin.coroutines.EmptyCoroutineContext

import org.junit.Assert.assertSame
import org.junit.Test

class SemaphoreSegmentTest {

    @Test
    fun cancelledCellsAreMarkedAndAFullyCleanedSegmentLeavesTheList() {
        val first = SemaphoreSegment(0, null, 0)
        val middle = SemaphoreSegment(1, first, 0)
        val last = SemaphoreSegment(2, middle, 0)
        first.trySetNext(middle)
        middle.trySetNext(last)
        for (i in 0 until SEGMENT_SIZE - 1) {
            middle.onCancellation(i, null, EmptyCoroutineContext)
        }
        assertSame(CANCELLED, middle.cells[0])
        assertSame(middle, first.next)

        middle.onCancellation(SEGMENT_SIZE - 1, null, EmptyCoroutineContext)
        assertSame(last, first.next)
        assertSame(first, last.prev)
    }
}
