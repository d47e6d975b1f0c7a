package tableau.content.sync

/**
 * schemaVersion is compared with the originals' version only when both services report the same
 * current version.
 */
interface IReplica {
    /**
     * A unique identifier for the replica. It is used to
     * match the replica with a corresponding content
     * owner.
     */
    val syncId: Long

    /**
     * A unique hash value calculated on the contents
     * of the original. It changes when the contents change.
     */
    val syncToken: String

    /**
     * The version of the schema used when the entity was
     * last indexed
     */
    val schemaVersion: Int
}
