/*
 * Hand-written binding for the splash layout. It inflates the layout with no parent and looks up
 * ivLogo once, so a missing id throws at construction.
 */
package common.app.shared.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import co.valmera.app.R

class SplashBinding(val root: View) {

    val ivLogo: ImageView = root.findViewById(R.id.ivLogo)

    companion object {
        fun inflate(inflater: LayoutInflater) = SplashBinding(inflater.inflate(R.layout.splash, null))
    }
}
