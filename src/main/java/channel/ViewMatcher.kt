/*
 * Decides whether a view counts as one of a set of types.
 */
package channel

import android.view.View

interface ViewMatcher {
    fun isViewOfAnyType(view: View): Boolean
}
