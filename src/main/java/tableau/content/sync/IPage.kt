package tableau.content.sync

/**
 * Synchronizer asks hasNext only once a page's items are used up, and resets its item index to 0
 * after next, so a repeated current page gets its items read again.
 */
interface IPage<T> {
    /**
     * Gets a sequence of items
     *
     * The type of values returned by `items` is implementation-specific
     *
     * @return A list of items
     */
    fun items(): MutableList<T>

    /**
     * Tells whether there is a next page available
     *
     * If the answer is "yes" then it is safe to assume that
     * {@link IPage#next()} will return a page, (whereby some
     * further calls to {@link IPage#hasNext()} will return the
     * answer to the original question).
     * However does not guarantee that there is a page!
     * In cases when paging fails, this method can return the
     * same page as the current one
     *
     * @return `true` if there is definitely a next page (please see remarks),
     * `false` if there is no next page
     */
    fun hasNext(): Boolean

    /**
     * Gets the next page of items
     *
     * If there is no next page available or paging failed for some reason,
     * returns the current page
     *
     * @return A next page
     */
    fun next(): IPage<T>
}
