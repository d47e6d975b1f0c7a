/*
 * Signals ids that are not in ascending order. The two-id constructor builds its message through
 * Sequence.
 */
package tableau.content.sync

class UnsortedContentException : RuntimeException {
    constructor(message: String?) : super(message)
    constructor(oneContentId: Long, anotherContentId: Long) : this(
        "Unsorted content detected. ${Sequence(
            oneContentId,
            anotherContentId
        ).message()}"
    )

    private class Sequence(val oneId: Long, val anotherId: Long) {

        fun smaller() = minOf(oneId, anotherId)
        fun bigger() = maxOf(oneId, anotherId)

        // Ids 3 and 7, given in either order, yield "7 came before 3".
        fun message(): String {
            return "${bigger()} came before ${smaller()}"
        }
    }
}
