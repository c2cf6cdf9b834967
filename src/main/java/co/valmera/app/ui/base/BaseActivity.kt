/*
 * Base activity that gives subclasses toasts, one blocking loading dialog, keyboard hiding and the
 * app's Dagger component. viewModelFactory stays unset until a subclass passes itself to that
 * component's inject.
 */
package co.valmera.app.ui.base

import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import co.valmera.app.ValmeraApp
import javax.inject.Inject

open class BaseActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelFactory
    /**
     * Non-null while a dialog is showing, so repeated showLoading calls never stack dialogs.
     */
    private var loading: AlertDialog? = null

    fun getActivityComponent() = (application as ValmeraApp).component

    fun showToast(resId: Int) = showToast(getString(resId))

    fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun showToastMessage(message: String) = showToast(message)

    fun showError(message: String) = showToast(message)

    /**
     * A null message falls back to the something_went_wrong string.
     */
    fun showErrorMessage(message: String?) = showToast(message ?: getString(R.string.something_went_wrong))

    fun showLoading() {
        if (loading == null) loading = AlertDialog.Builder(this).setView(ProgressBar(this)).setCancelable(false).show()
    }

    fun hideLoading() {
        loading?.dismiss()
        // Cleared so that the next showLoading builds a fresh dialog.
        loading = null
    }

    fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /**
     * Does nothing here; subclasses override it to track additions.
     */
    open fun trackAddResourceEvent() {}
}
