/*
 * Parcelable selectable entry; isSelected is mutable so a checkbox can flip it in place.
 */
package co.valmera.app.data.model.base

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class NameId(val id: Int, val name: String, var isSelected: Boolean) : Parcelable
