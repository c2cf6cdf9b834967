/*
 * Parcelable result of adding a resource: id, optional title and share link.
 */
package co.valmera.app.ui.common.appSharability.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class AppSharingData(val id: Int, val title: String?, val shareLink: String) : Parcelable
