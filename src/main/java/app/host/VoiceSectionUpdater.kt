/*
 * Shows the unset or the set voice layout depending on whether the voice has an id, so exactly one
 * of them is visible. It then labels the note and runs the host's refreshAction.
 */
package app.host

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cynolin.laifufm.util.HostInfoEdit

class VoiceSectionUpdater(
    private val unsetLayout: LinearLayout,
    private val setLayout: LinearLayout,
    private val noteView: TextView,
    private val host: HostEditFragment
) {
    fun invokeVoice(voice: HostInfoEdit.Voice) {
        unsetLayout.visibility = if (voice.voiceId == null) View.VISIBLE else View.GONE
        setLayout.visibility = if (voice.voiceId == null) View.GONE else View.VISIBLE
        // A null voiceNote falls back to 未命名 before the suffix is added.
        noteView.text = (voice.voiceNote ?: "未命名") + "的声音"
        host.refreshAction.invoke()
    }
}
