// Stand-in of org.webrtc.audio for com.alvafen.shared.AudioRtc's tests (see ../WebRtc.kt): no sound
// device; it reports record start when a peer connection begins sending, and record stop on release.
package org.webrtc.audio

import android.content.Context
import android.media.AudioAttributes

interface AudioDeviceModule { fun release() }

class JavaAudioDeviceModule private constructor(private val state: AudioRecordStateCallback?) : AudioDeviceModule {
    interface AudioRecordStateCallback {
        fun onWebRtcAudioRecordStart()
        fun onWebRtcAudioRecordStop()
    }

    interface AudioRecordErrorCallback {
        fun onWebRtcAudioRecordInitError(error: String)
        fun onWebRtcAudioRecordStartError(code: AudioRecordStartErrorCode, error: String)
        fun onWebRtcAudioRecordError(error: String)
    }

    enum class AudioRecordStartErrorCode

    class Builder {
        private var state: AudioRecordStateCallback? = null
        fun setAudioAttributes(attributes: AudioAttributes) = this
        fun setUseStereoInput(stereo: Boolean) = this
        fun setUseStereoOutput(stereo: Boolean) = this
        fun setAudioRecordStateCallback(callback: AudioRecordStateCallback) = apply { state = callback }
        fun setAudioRecordErrorCallback(callback: AudioRecordErrorCallback) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule(state)
    }

    companion object { @JvmStatic fun builder(context: Context) = Builder() }

    private var recording = false

    internal fun startRecording() {
        if (!recording) { recording = true; state?.onWebRtcAudioRecordStart() }
    }

    override fun release() {
        if (recording) { recording = false; state?.onWebRtcAudioRecordStop() }
    }
}
