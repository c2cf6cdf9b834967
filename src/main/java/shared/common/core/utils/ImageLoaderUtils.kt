/*
 * Loads a URL into an ImageView with Glide, showing the placeholder until the image arrives.
 */
package shared.common.core.utils

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide

object ImageLoaderUtils {

    fun loadImage(imageView: ImageView, url: String, placeholder: Drawable) {
        Glide.with(imageView).load(url).placeholder(placeholder).into(imageView)
    }
}
