/*
 * Builds any ViewModel by reflection through a public constructor that takes only DataManager, as
 * AddResourceViewModel has; a class without one makes getConstructor throw NoSuchMethodException.
 */
package co.valmera.app.ui.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import common.app.shared.data.DataManager
import javax.inject.Inject

class ViewModelFactory @Inject constructor(private val dataManager: DataManager) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(DataManager::class.java).newInstance(dataManager)
}
