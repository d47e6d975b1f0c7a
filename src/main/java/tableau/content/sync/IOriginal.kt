package tableau.content.sync

/**
 * Synchronizer compares syncToken only for an original and replica sharing the same syncId.
 */
interface IOriginal {
    /**
     * A unique identifier for the original. It is used to
     * match the original with a corresponding replica.
     */
    val syncId: Long

    /**
     * A unique calculated token or checksum that changes when the original
     * contents change.
     */
    val syncToken: String
}
