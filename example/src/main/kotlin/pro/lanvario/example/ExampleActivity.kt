// The example host app's Activity: calls the public API of the SDK's start, one call after the other, and prints each result.
package pro.lanvario.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import pro.lanvario.sdk.Lanvario
import pro.lanvario.sdk.checkSupport

class ExampleActivity : Activity() {
    /** What each call returned, by call, in call order. */
    val results = LinkedHashMap<String, String>()
    var done = false
        private set

    private val lanvario get() = Lanvario.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val profile = Lanvario.UserProfile.builder(Lanvario.User.withUserId(ExampleApplication.USER_ID), false).name("Ada").build()
        lanvario.login(profile) { login ->
            print("login", login)
            lanvario.checkSupport(Lanvario.Feature.AR, resultCallback = { support ->
                print("checkSupport(AR)", support)
                print("getMissingPermissions", lanvario.getMissingPermissions(this))
                lanvario.verifyTerms { verified ->
                    print("verifyTerms", verified)
                    lanvario.acceptTerms(true) { accepted ->
                        print("acceptTerms(true)", accepted)
                        lanvario.getSupportedCountries { countries ->
                            print("getSupportedCountries", countries)
                            lanvario.createInvitation("Bob", invitationType = Lanvario.InvitationType.LINK) { invitation ->
                                print("createInvitation", invitation)
                                // What onActivityResult gets back from the SDK's room activity
                                val roomResult = Intent().putExtra(Lanvario.EXTRA_EXIT_CODE, Lanvario.EXIT_CODE_EXIT)
                                print("getExitCode", lanvario.getExitCode(ROOM_REQUEST_CODE, RESULT_OK, roomResult))
                                lanvario.logout()
                                print("logout", "done")
                                done = true
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        print("getExitCode", lanvario.getExitCode(requestCode, resultCode, data))
    }

    /** Prints a result; an object (e.g. LoggedIn) by its class name. */
    private fun print(call: String, result: Any?) {
        val text = result?.toString()?.takeUnless { '@' in it } ?: result?.javaClass?.simpleName.toString()
        results[call] = text
        println("Lanvario example: $call -> $text")
    }

    private companion object {
        /** The request code the SDK starts its room activity with. */
        const val ROOM_REQUEST_CODE = 29205
    }
}
