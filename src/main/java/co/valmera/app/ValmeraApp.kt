/*
 * Application subclass that builds the Dagger component once, in onCreate; activities and the UTM
 * service later read it through component.
 */
package co.valmera.app

import android.app.Application
import co.valmera.app.di.ActivityComponent
import co.valmera.app.di.DaggerActivityComponent

class ValmeraApp : Application() {

    lateinit var component: ActivityComponent

    override fun onCreate() {
        super.onCreate()
        component = DaggerActivityComponent.factory().create(this)
    }
}
