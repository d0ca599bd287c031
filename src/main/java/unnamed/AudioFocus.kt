package unnamed

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager

/**
 * The audio player's part that HealthPlugin's audio constructor takes (R8 merged the player's focus
 * handling into HealthPlugin; the player that builds it is not in this project): its session
 * settings and its access to the audio service.
 */
class AudioHolder(val config: SessionConfig, val audioService: AudioService)

class AudioService(private val context: Context) {
    fun audioManager(): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}

/** A playback session's focus gain (0 for none) and the attributes its focus request carries. */
class SessionConfig(val focusGain: Int, private val usage: Int, private val contentType: Int) {
    fun audioAttributes(): AudioAttributes = AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build()
}

/** Told when focus is gained; the player implements it. */
fun interface FocusListener {
    fun onFocusGained()
}

/** Told when focus is lost, for a while ([transient]) or for good; the player implements it. */
fun interface FocusLossListener {
    fun onFocusLost(transient: Boolean)
}
