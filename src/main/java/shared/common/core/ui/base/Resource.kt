/*
 * Load-state wrapper: LOADING carries nothing, SUCCESS carries data (possibly null) and ERROR
 * carries the throwable.
 */
package shared.common.core.ui.base

enum class ResourceStatus { LOADING, SUCCESS, ERROR }

class Resource<out T>(val status: ResourceStatus, val data: T? = null, val error: Throwable? = null)
