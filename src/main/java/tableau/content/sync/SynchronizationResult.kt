/*
 * Counts of differences and deleted replicas for one content type, each defaulting to zero.
 */
package tableau.content.sync

data class SynchronizationResult(
    val contentType: String,
    val checksumDifferences: Long = 0,
    val schemaVersionDifferences: Long = 0,
    val missingReplicas: Long = 0,
    val replicasDeleted: Long = 0
)
