/*
 * Calls fragment.publishTracks on every Boolean received, whatever its value.
 */
package pro.lanvario.sdk.internal.ar.ui

internal class PublishTracksListener(private val fragment: ArFragment) :
    (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        fragment.publishTracks()
    }
}
