/*
 * Gives the view host used for a given binding.
 */
package channel

import views.Binding
import views.ViewHost

interface TargetProvider {
    fun getTarget(binding: Binding): ViewHost
}
