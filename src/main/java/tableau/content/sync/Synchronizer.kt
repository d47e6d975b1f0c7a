package tableau.content.sync

import java.util.function.Consumer

/**
 Synchronizes the state of the replicas with the state of their original
 entities, instructing the replicas to reindex items when any of the following occurs:

 - a replica is missing for an original
 - the contents of a replica has changed
 - a replica was indexed with an obsolete version of the schema
 */
class Synchronizer(
    private val contentType: String,
    private val reporter: Consumer<SynchronizationResult>,
    val originals: IOriginalService,
    val replicas: IReplicaService
) {
    /**
     * Passed to both services as the maximum items per page.
     */
    private val pageSizeLimit = 1000

    private val progress = Progress(contentType)

    private var currentBatch = Batch()

    /**
     * A batch is flushed once its distinct reindex and delete ids together reach this count. With
     * 100, the 100th id triggers the service calls and a report.
     */
    var reportInterval = 100L

    /**
     * Initiates synchronization
     *
     * @return A summary for the operation
     */
    fun synchronize(): SynchronizationResult {

        val originalsVersion = originals.getCurrentVersion(contentType)
        val replicasVersion = replicas.getCurrentVersion(contentType)

        /**
         * If versions between the data produced by the original service and data consumed
         * by the replica service are aligned, schema version checks will be performed on replicas.
         */
        val versionsAreCompatible = originalsVersion == replicasVersion

        var pageOriginals = originals.getOriginals(pageSizeLimit)
        var pageReplicas = replicas.getReplicas(contentType, pageSizeLimit)

        var indexOriginal = 0
        var indexReplica = 0

        // -1 lets the first id pass the order check only if it is -1 or greater.
        var idLastOriginal = -1L
        var idLastReplica = -1L

        /** This algorithm works like the merge step of merge sort,
         * walking both lists side by side and comparing their ids.
         *
         * In order to work correctly, ids within each list must be sorted
         * in ascending order (for the magnitude comprehension to work correctly)
         */
        while (indexReplica < pageReplicas.items().size || indexOriginal < pageOriginals.items().size) {

            // null marks a side whose pages are used up, so the branches below drain the other
            // side alone.
            val original = if (indexOriginal < pageOriginals.items().size) pageOriginals.items()[indexOriginal] else null
            val replica = if (indexReplica < pageReplicas.items().size) pageReplicas.items()[indexReplica] else null

            // Equal consecutive ids pass and only a decrease throws. On a used-up side the last id
            // is compared with itself.
            if (idLastOriginal > (original?.syncId ?: idLastOriginal)) {
                throw UnsortedContentException(idLastOriginal, original?.syncId ?: idLastOriginal)
            }
            idLastOriginal = original?.syncId ?: idLastOriginal

            if (idLastReplica > (replica?.syncId ?: idLastReplica)) {
                throw UnsortedContentException(idLastReplica, replica?.syncId ?: idLastReplica)
            }
            idLastReplica = replica?.syncId ?: idLastReplica

            // Exactly one branch runs per step and each advances at least one index, so the loop
            // always progresses.
            when {
                // If there are replicas missing for all originals, record those originals and put them
                // in the list of records to be reindexed
                replica == null && original != null -> {
                    currentBatch.addContentMissingFromReplicas(original.syncId)
                    indexOriginal++
                }
                // If there are originals missing for all replicas, record those replicas
                // as obsolete and put them in the list of records to be deleted
                original == null && replica != null -> {
                    currentBatch.addContentToDeleteFromReplicas(replica.syncId)
                    indexReplica++
                }
                // If original and replica ids match, compare hashes
                // If a hash has changed, record the respective original
                // as an item to be reindexed
                original != null && replica != null && original.syncId == replica.syncId -> {
                    // The schema check wins: a replica with an old schema counts only as a schema
                    // difference, even if its token also differs.
                    if (versionsAreCompatible && replica.schemaVersion != originalsVersion) {
                        currentBatch.addContentWithSchemaDifference(replica.syncId)
                    } else if (original.syncToken != replica.syncToken) {
                        currentBatch.addContentWithChecksumDifference(replica.syncId)
                    }
                    indexOriginal++
                    indexReplica++
                }
                // If the original is found to have an id that is greater that replica's,
                // it means that the original is missing, and the replica needs to be deleted
                original != null && replica != null && original.syncId > replica.syncId -> {
                    currentBatch.addContentToDeleteFromReplicas(replica.syncId)
                    indexReplica++
                }
                // If the replica is found to have an id that is greater that original's,
                // it means that the replica is missing, and the original needs to be assigned for reindex
                original != null && replica != null && original.syncId < replica.syncId -> {
                    currentBatch.addContentMissingFromReplicas(original.syncId)
                    indexOriginal++
                }
            }

            // If we've reached the end of a page for original services, and there's the next page available, fetch it
            if (indexOriginal >= pageOriginals.items().size && pageOriginals.hasNext()) {
                pageOriginals = pageOriginals.next()
                indexOriginal = 0
            }

            // If we've reached the end of a page for replica services and there's the next page available, fetch it
            if (indexReplica >= pageReplicas.items().size && pageReplicas.hasNext()) {
                pageReplicas = pageReplicas.next()
                indexReplica = 0
            }

            // Counts distinct ids, so an id added twice counts once here while Batch's reason
            // counters count it twice.
            if (currentBatch.getCountOfContentToProcess() >= reportInterval) {
                processCurrentBatch()
            }
        }

        processFinalBatch()

        // Holds totals over all batches, not just the last one.
        return progress.lastReport
    }

    /**
     * Reindex runs before delete, and the batch is reported only after both calls return. Empty
     * batches are neither sent nor reported.
     */
    private fun processCurrentBatch() {
        if (currentBatch.hasAnyContentToProcess()) {

            if (currentBatch.hasContentToReindex())
                originals.reindexOriginals(currentBatch.getContentToReindex())
            if (currentBatch.hasContentToDelete())
                replicas.deleteReplicas(contentType, currentBatch.getContentToDelete())

            if (!currentBatch.reported)
                progress.report(currentBatch, reporter)

            // A fresh Batch starts with zero counters, so Progress adds each batch's counts once.
            currentBatch = Batch()
        }
    }

    /**
     * At the end of the sync process, we still need to
     * process the last remaining batch and to report the result
     */
    private fun processFinalBatch() {
        processCurrentBatch()

        // When nothing needed reindexing or deleting, this reports the empty batch so the reporter
        // still gets one all-zero result.
        if (!progress.hasEverReported)
            progress.report(currentBatch, reporter)
    }

    /**
     * Ids are kept in sets so each service receives an id once per batch, while the reason
     * counters count every add call.
     */
    private class Batch {
        private val reindexIds = mutableSetOf<Long>()
        private val deleteIds = mutableSetOf<Long>()

        private var countReindexFromSchemaVersion = 0L
        private var countReindexFromChecksum = 0L
        private var countReindexFromMissingReplica = 0L

        var reported = false

        fun addContentWithSchemaDifference(contentId: Long) {
            reindexIds.add(contentId)
            countReindexFromSchemaVersion++
        }

        fun addContentWithChecksumDifference(contentId: Long) {
            reindexIds.add(contentId)
            countReindexFromChecksum++
        }

        fun addContentMissingFromReplicas(contentId: Long) {
            reindexIds.add(contentId)
            countReindexFromMissingReplica++
        }

        fun addContentToDeleteFromReplicas(contentId: Long) {
            deleteIds.add(contentId)
        }

        fun getCountOfContentWithSchemaDifference() = countReindexFromSchemaVersion
        fun getCountOfContentWithChecksumDifference() = countReindexFromChecksum
        fun getCountOfContentMissingFromReplicas() = countReindexFromMissingReplica
        fun getCountOfContentToDeleteFromReplicas() = deleteIds.size.toLong()

        /**
         * Example: 60 reindex ids and 40 delete ids give 100.
         */
        fun getCountOfContentToProcess() = deleteIds.size.toLong() + reindexIds.size

        fun hasContentToDelete() = deleteIds.size > 0
        /**
         * toSet hands the service a copy separate from the batch's own set.
         */
        fun getContentToDelete() = deleteIds.toSet()

        fun hasContentToReindex() = reindexIds.size > 0
        fun getContentToReindex() = reindexIds.toSet()

        fun hasAnyContentToProcess() =
            hasContentToReindex() || hasContentToDelete()
    }

    /**
     * Accumulates counts across batches. Each report sends the running totals, not the batch's own
     * numbers.
     */
    private class Progress(val contentType: String) {

        private var countReindexFromSchemaVersion = 0L
        private var countReindexFromChecksum = 0L
        private var countReindexFromMissingReplica = 0L
        private var countReplicasDeleted = 0L

        var lastReport = createReport()
        var hasEverReported = false

        fun report(batch: Batch, reporter: Consumer<SynchronizationResult>) {
            countReindexFromChecksum += batch.getCountOfContentWithChecksumDifference()
            countReindexFromSchemaVersion += batch.getCountOfContentWithSchemaDifference()
            countReindexFromMissingReplica += batch.getCountOfContentMissingFromReplicas()
            countReplicasDeleted += batch.getCountOfContentToDeleteFromReplicas()

            lastReport = createReport()

            reporter.accept(lastReport)
            hasEverReported = true
            batch.reported = true
        }

        private fun createReport(): SynchronizationResult {
            return SynchronizationResult(
                contentType,
                countReindexFromChecksum,
                countReindexFromSchemaVersion,
                countReindexFromMissingReplica,
                countReplicasDeleted
            )
        }
    }
}
