// The example host app's Application: starts the backend stand-in, registers this app in it, and initializes the SDK.
package pro.lanvario.example

import android.app.Application
import pro.lanvario.sdk.Lanvario
import pro.lanvario.stubs.backend.LanvarioBackend

class ExampleApplication : Application() {
    lateinit var backend: LanvarioBackend

    override fun onCreate() {
        super.onCreate()
        // A real host app has its app id and secret from Lanvario and leaves out the stand-in; the stand-in
        // validates the app by this app's package, and knows the company and the user up front.
        backend = LanvarioBackend().start().apply { installTrust() }
        backend.registerCompany(COMPANY, "Acme")
        backend.registerUser(COMPANY, USER_ID, name = "Ada")
        val app = backend.registerApp(COMPANY, packageName, APP_SECRET)
        Lanvario.initialize(Lanvario.Configuration(this, app.sid, APP_SECRET, Lanvario.Environment(backend.domain)))
    }

    companion object {
        const val COMPANY = "acme"
        const val USER_ID = "ada"
        const val APP_SECRET = "example-secret"
    }
}
