/*
 * A callback that is given each vertical scroll amount, dy.
 */
package app.ui

interface ScrollListener {
    fun onScrolled(dy: Int)
}
