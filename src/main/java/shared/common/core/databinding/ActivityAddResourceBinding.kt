/*
 * Hand-written binding for the add-resource screen. It inflates the layout with no parent and
 * resolves every view once by id, so a missing id throws at construction rather than on use.
 */
package shared.common.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

class ActivityAddResourceBinding(val root: View) {

    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val etEnterLink: EditText = root.findViewById(R.id.etEnterLink)
    /**
     * Hidden until a link has been checked; tests expect it to hide again when the link is edited.
     */
    val layoutPreview: View = root.findViewById(R.id.layoutPreview)
    val ivThumbnail: ImageView = root.findViewById(R.id.ivThumbnail)
    val tvDuration: TextView = root.findViewById(R.id.tvDuration)
    val liveIndicator: View = root.findViewById(R.id.liveIndicator)
    val etEnterTitle: EditText = root.findViewById(R.id.etEnterTitle)
    /**
     * Tappable row that opens the tag selector; tvTags shows the ticked names.
     */
    val layoutTags: View = root.findViewById(R.id.layoutTags)
    val tvTags: TextView = root.findViewById(R.id.tvTags)
    val btnDone: Button = root.findViewById(R.id.btnDone)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityAddResourceBinding(inflater.inflate(R.layout.activity_add_resource, null))
    }
}
