// The example caller: it does the caller's part of the library, serving originals and replicas read
// from two text files through IOriginalService and IReplicaService, and running a Synchronizer on them.
// Each file's first line is that service's current schema version; then one item a line, an original
// as `syncId syncToken`, a replica as `syncId syncToken schemaVersion`.
package tableau.content.sync

import java.io.File
import java.util.function.Consumer
import kotlin.system.exitProcess

/**
 * One item of the originals file: its id and its token, read from a line such as `4 d`.
 */
data class Original(override val syncId: Long, override val syncToken: String) : IOriginal

/**
 * One item of the replicas file, read from a line such as `4 d 1`, whose last field is the schema
 * version.
 */
data class Replica(override val syncId: Long, override val syncToken: String, override val schemaVersion: Int) : IReplica

/**
 * Hands out `all` in pages of at most `maxPageSize` items, starting at `start`.
 */
class ListPage<T>(private val all: List<T>, private val maxPageSize: Int, private val start: Int = 0) : IPage<T> {
    /**
     * Copies the page's slice of `all`, clamped to its end. For 5 items and pages of 2, `start` 4
     * gives `subList(4, 5)`, a single item.
     */
    private val items = all.subList(start, minOf(start + maxPageSize, all.size)).toMutableList()

    override fun items() = items
    /**
     * For 5 items and pages of 2 this is true at start 0 and 2 and false at start 4. For exactly 4
     * items it is false at start 2, so no empty last page is made.
     */
    override fun hasNext() = start + maxPageSize < all.size
    /**
     * On the last page this returns the same page, so calling it again never reads past the end.
     */
    override fun next(): IPage<T> = if (hasNext()) ListPage(all, maxPageSize, start + maxPageSize) else this
}

/**
 * Empty input throws `NoSuchElementException`, and a first line that is not a whole number throws
 * `NumberFormatException`.
 */
private fun version(lines: List<String>) = lines.first().trim().toInt()

/**
 * Skips the version line and blank lines, and splits each remaining line on runs of whitespace, so
 * extra spaces do no harm.
 */
private fun fields(lines: List<String>) = lines.drop(1).filter { it.isNotBlank() }.map { it.trim().split(Regex("\\s+")) }

/**
 * Serves the originals of `lines`; each set of ids to reindex goes to `onReindex`.
 */
class ExampleOriginalService(lines: List<String>, private val onReindex: Consumer<Set<Long>>) : IOriginalService {
    private val version = version(lines)
    /**
     * Keeps file order and does no sorting, so the file must list ids in ascending order or
     * synchronizing throws `UnsortedContentException`. Extra fields on a line are ignored.
     */
    private val originals = fields(lines).map { (id, token) -> Original(id.toLong(), token) }

    override fun getTotalItemsCount() = originals.size
    /**
     * Every call starts a new paging at the first item.
     */
    override fun getOriginals(maxPageSize: Int): IPage<IOriginal> = ListPage(originals, maxPageSize)
    override fun reindexOriginals(syncIds: Set<Long>) = onReindex.accept(syncIds)
    /**
     * The content type is ignored: one version serves every type.
     */
    override fun getCurrentVersion(contentType: String) = version

    /** The example's data is one site, so all of its originals are reindexed. */
    override fun reindexOriginalsForSite(siteId: Long) = originals.size.also { reindexOriginals(originals.map { it.syncId }.toSet()) }
}

/**
 * Serves the replicas of `lines` for any content type; each set of ids to delete goes to `onDelete`.
 */
class ExampleReplicaService(lines: List<String>, private val onDelete: Consumer<Set<Long>>) : IReplicaService {
    private val version = version(lines)
    private val replicas = fields(lines).map { (id, token, schema) -> Replica(id.toLong(), token, schema.toInt()) }

    /**
     * The content type is ignored, so every type gets the same replicas.
     */
    override fun getReplicas(contentType: String, maxPageSize: Int): IPage<IReplica> = ListPage(replicas, maxPageSize)
    override fun deleteReplicas(contentType: String, syncIds: Set<Long>) = onDelete.accept(syncIds)
    override fun getCurrentVersion(contentType: String) = version
}

/**
 * Arguments: contentType originalsFile replicasFile [reportInterval]
 */
fun main(args: Array<String>) {
    // A wrong argument count exits with status 2, and unsorted input exits with status 1.
    if (args.size !in 3..4) {
        System.err.println("usage: contentType originalsFile replicasFile [reportInterval]")
        exitProcess(2)
    }
    // The ids are sorted before printing because a `Set` need not keep ascending order.
    val originals = ExampleOriginalService(File(args[1]).readLines()) { println("reindex ${it.sorted()}") }
    val replicas = ExampleReplicaService(File(args[2]).readLines()) { println("delete ${it.sorted()}") }
    val synchronizer = Synchronizer(args[0], { println("report $it") }, originals, replicas)
    // The optional fourth argument must be a whole number, or `toLong` throws.
    args.getOrNull(3)?.let { synchronizer.reportInterval = it.toLong() }
    try {
        println("result ${synchronizer.synchronize()}")
    } catch (e: UnsortedContentException) {
        System.err.println(e.message)
        exitProcess(1)
    }
}
