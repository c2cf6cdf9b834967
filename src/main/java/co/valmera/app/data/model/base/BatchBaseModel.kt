/*
 * Parcelable batch reference, an id and a name, passed between screens as an intent extra.
 */
package co.valmera.app.data.model.base

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class BatchBaseModel(val batchId: Int, val name: String) : Parcelable
