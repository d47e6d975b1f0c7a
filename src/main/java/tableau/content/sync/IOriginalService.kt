package tableau.content.sync

/**
 * Synchronizer reads originals page by page and requires syncIds to never decrease across pages,
 * or it throws UnsortedContentException. Unlike replicas, originals are not requested per content
 * type.
 */
interface IOriginalService {
    /**
     * The total number of items
     *
     * @return The total number of items as an integer
     */
    fun getTotalItemsCount(): Int

    /**
     * Gets a page of originals sorted by `syncId`.
     *
     * @param maxPageSize The maximum number of originals to be returned in a page
     * @return A page of originals
     */
    fun getOriginals(maxPageSize: Int): IPage<IOriginal>

    /**
     * Triggers a reindex of the originals whose `syncId` values are contained
     * in `syncIds`.
     *
     * @param syncIds A set of `syncId`s
     */
    fun reindexOriginals(syncIds: Set<Long>)

    /**
     * Gets the version of the original schema
     *
     * @return The version of the original schema
     */
    fun getCurrentVersion(contentType: String): Int

    /**
     * Reindexes all the originals for the specified site.
     *
     * @param siteId The ID of the site
     * @return The number of reindexed originals
     */
    fun reindexOriginalsForSite(siteId: Long): Int
}
