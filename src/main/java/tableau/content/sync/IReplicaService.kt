package tableau.content.sync

/**
 * Replicas are read and deleted per content type. Synchronizer walks their pages alongside the
 * originals, so syncIds must never decrease across pages.
 */
interface IReplicaService {
    /**
     * Gets a page of replicas sorted by `syncId`.
     *
     * @param maxPageSize The maximum number of replicas to be returned in a page
     * @return A page of replicas
     */
    fun getReplicas(contentType: String, maxPageSize: Int): IPage<IReplica>

    /**
     * Deletes the replicas whose `syncId` values are contained
     * in `syncIds`.
     *
     * @param syncIds A set of `syncId`s
     */
    fun deleteReplicas(contentType: String, syncIds: Set<Long>)

    /**
     * Gets the version of the replica schema
     *
     * @return The version of the replica schema
     */
    fun getCurrentVersion(contentType: String): Int
}
