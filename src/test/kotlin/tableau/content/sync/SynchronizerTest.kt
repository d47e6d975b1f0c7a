/*
 * Tests Synchronizer end to end by giving the example services in-memory file lines and recording
 * each reindex, delete and report callback, in order, into `events`. `sync` builds a fresh
 * Synchronizer for each run, but `events` is shared, so a test that syncs twice clears it in
 * between. `sent` then merges the ids of every batch of one kind, so most checks do not depend on
 * how ids were split into batches.
 */
package tableau.content.sync

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SynchronizerTest {
    /** What the services and the reporter received, in order: ("reindex", ids), ("delete", ids) or a report. */
    private val events = mutableListOf<Any>()

    /**
     * With the default interval of 100 these small inputs never fill a batch.
     */
    private fun sync(originals: List<String>, replicas: List<String>, reportInterval: Long = 100): SynchronizationResult {
        val synchronizer = Synchronizer(
            "workbook",
            { events += it },
            ExampleOriginalService(originals) { events += "reindex" to it },
            ExampleReplicaService(replicas) { events += "delete" to it }
        )
        synchronizer.reportInterval = reportInterval
        return synchronizer.synchronize()
    }

    /**
     * Reports are `SynchronizationResult` values, not pairs, so they drop out here. Sets of the
     * same kind are unioned.
     */
    private fun sent(kind: String) = events.filterIsInstance<Pair<*, *>>().filter { it.first == kind }.flatMap { it.second as Set<*> }.toSet()

    @Test
    fun `missing replicas are reindexed, replicas without originals deleted, matches left alone`() {
        // Originals 1, 2, 4, 5 against replicas 1, 3, 4: 2 and 5 have no replica, 3 has no
        // original, and 1 and 4 match in token.
        val result = sync(listOf("1", "1 a", "2 b", "4 d", "5 e"), listOf("1", "1 a 1", "3 c 1", "4 d 1"))

        assertEquals(setOf(2L, 5L), sent("reindex"))
        assertEquals(setOf(3L), sent("delete"))
        assertEquals(SynchronizationResult("workbook", missingReplicas = 2, replicasDeleted = 1), result)
    }

    @Test
    fun `a changed token is reindexed as a checksum difference`() {
        // Id 2 has token `b` in the original but `x` in the replica.
        val result = sync(listOf("1", "1 a", "2 b"), listOf("1", "1 a 1", "2 x 1"))

        assertEquals(setOf(2L), sent("reindex"))
        assertEquals(SynchronizationResult("workbook", checksumDifferences = 1), result)
    }

    @Test
    fun `an old schema is reindexed only when both versions agree, and wins over a changed token`() {
        // The replica lines get their version line per run. Under version 2, replicas 1 and 2 have
        // schema 1 and are counted as schema differences, and id 2's token change is not counted
        // separately. Under version 3 no schema is compared, so only id 2's token differs.
        val originals = listOf("2", "1 a", "2 b", "3 c")
        val replicas = listOf("1 a 1", "2 x 1", "3 c 2")

        assertEquals(SynchronizationResult("workbook", schemaVersionDifferences = 2), sync(originals, listOf("2") + replicas))
        assertEquals(setOf(1L, 2L), sent("reindex"))

        events.clear()
        assertEquals(SynchronizationResult("workbook", checksumDifferences = 1), sync(originals, listOf("3") + replicas))
        assertEquals(setOf(2L), sent("reindex"))
    }

    @Test
    fun `every id on every page is handled`() {
        // The sides overlap on ids 501 to 2500, and only 2500 has a different token.
        val originals = (1..2500).map { "$it ${if (it == 2500) "u" else "t"}" }
        val replicas = (501..3000).map { "$it t 1" }

        val result = sync(listOf("1") + originals, listOf("1") + replicas)

        assertEquals((1L..500L).toSet() + 2500L, sent("reindex"))
        assertEquals((2501L..3000L).toSet(), sent("delete"))
        // One token change, no schema change, and 500 each of missing and deleted replicas.
        assertEquals(SynchronizationResult("workbook", 1, 0, 500, 500), result)
    }

    @Test
    fun `batches are sent and reported with running totals, and an idle run reports zeros once`() {
        // With an interval of 2, every two actions send their batches and then a report. Ids 1 and
        // 2 go first; then 3 and 4, whose single batch holds a reindex and a delete; then 5 alone
        // at the end.
        val result = sync(listOf("1", "1 a", "2 b", "3 c"), listOf("1", "4 d 1", "5 e 1"), reportInterval = 2)

        assertEquals(
            listOf(
                "reindex" to setOf(1L, 2L), SynchronizationResult("workbook", missingReplicas = 2),
                "reindex" to setOf(3L), "delete" to setOf(4L), SynchronizationResult("workbook", missingReplicas = 3, replicasDeleted = 1),
                "delete" to setOf(5L), SynchronizationResult("workbook", missingReplicas = 3, replicasDeleted = 2)
            ),
            events
        )
        assertEquals(events.last(), result)

        events.clear()
        // Nothing differs, so nothing is sent and one all-zero report is made.
        assertEquals(SynchronizationResult("workbook"), sync(listOf("1", "1 a"), listOf("1", "1 a 1")))
        assertEquals(listOf(SynchronizationResult("workbook")), events)
    }

    @Test
    fun `decreasing ids on either side throw`() {
        val error = assertThrows<UnsortedContentException> { sync(listOf("1", "7 a", "3 b"), listOf("1")) }
        // The message names the earlier, larger id first.
        assertEquals("Unsorted content detected. 7 came before 3", error.message)

        // Replicas are checked for order too.
        assertThrows<UnsortedContentException> { sync(listOf("1"), listOf("1", "7 a 1", "3 b 1")) }
    }
}
