/*
 * Dagger component that injects the splash, the add-resource screen and the UTM service. Its
 * factory binds the application Context that DataManager needs, and the @Singleton scope keeps one
 * DataManager per component.
 */
package co.valmera.app.di

import android.content.Context
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component
interface ActivityComponent {
    fun inject(activity: KSplashActivity)
    fun inject(activity: AddResourceActivity)
    fun inject(service: UtmUpdateService)

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance context: Context): ActivityComponent
    }
}
