/*
 * Runs one-way WebRTC audio between two peers: the side built with source = true sends microphone
 * audio, and the other side only receives it. Signalling has a fixed order: the listener calls
 * offer(), the source passes that text to answer(), and the listener passes the reply to accept().
 * Local ICE candidates collect in a queue that drain() empties, while remote ones enter through
 * candidates() and wait until a remote description is set. Connection state and sampled stats are
 * published through volatile fields, and close() tears everything down once.
 */
package com.alvafen.shared

import android.content.Context
import android.media.AudioAttributes
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The config map is read for "iceServers" and "forceRelay". The recording callback receives record
 * start and stop events, and fatal receives the audio device module's recording error messages.
 */
class AudioRtc(
    context: Context,
    config: Map<String, Any?>,
    private val source: Boolean,
    private val recording: (Boolean) -> Unit = {},
    private val fatal: (String) -> Unit = {},
) {
    companion object {
        private var initialized = false

        @Synchronized
        private fun init(c: Context) {
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(c.applicationContext)
                        .createInitializationOptions(),
                )
                initialized = true
            }
        }
    }

    // Filled from the observer's onIceCandidate and emptied by drain(), which can run on different
    // threads, hence the concurrent queue.
    private val outgoing = ConcurrentLinkedQueue<Map<String, Any?>>()
    private val adm: JavaAudioDeviceModule
    private val factory: PeerConnectionFactory
    private val peer: PeerConnection
    // Remote candidates that arrive before a remote description exists; access goes through the
    // synchronized candidates() and flush().
    private val pending = mutableListOf<IceCandidate>()
    private var audioSource: AudioSource? = null
    private var track: AudioTrack? = null
    private var remote: AudioTrack? = null
    // Set once a remote description is applied; from then on candidates go straight to the peer,
    // and accept() ignores repeat answers.
    private var remoteReady = false
    // Kept so that a remote track arriving later in onTrack starts at the last requested volume.
    private var volume = 1.0

    @Volatile var state = "Connecting"; private set
    @Volatile var failed = false; private set
    @Volatile var closed = false; private set
    @Volatile var roundTripMs: Long? = null; private set
    @Volatile var bytesReceived = 0L; private set

    init {
        init(context)
        adm = JavaAudioDeviceModule.builder(context.applicationContext)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            )
            .setUseStereoInput(false).setUseStereoOutput(false)
            .setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
                override fun onWebRtcAudioRecordStart() = recording(true)
                override fun onWebRtcAudioRecordStop() = recording(false)
            })
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(e: String) = fatal(e)
                override fun onWebRtcAudioRecordStartError(c: JavaAudioDeviceModule.AudioRecordStartErrorCode, e: String) = fatal(e)
                override fun onWebRtcAudioRecordError(e: String) = fatal(e)
            })
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
        // Every entry must be a map, or the cast throws; missing urls, username or credential
        // become empty values.
        val servers = (config["iceServers"] as? List<*>).orEmpty().map {
            val m = it as Map<String, Any?>
            PeerConnection.IceServer.builder(m["urls"] as? List<String> ?: emptyList())
                .setUsername(m["username"] as? String ?: "")
                .setPassword(m["credential"] as? String ?: "").createIceServer()
        }
        val rtc = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // With continual gathering, candidates can keep arriving after the call connects, so
            // drain() needs to be polled for the whole session.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            // Relay-only mode applies only when the value is exactly Boolean true.
            iceTransportsType = if (config["forceRelay"] == true) PeerConnection.IceTransportsType.RELAY
            else PeerConnection.IceTransportsType.ALL
        }
        peer = checkNotNull(factory.createPeerConnection(rtc, object : PeerConnection.Observer {
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            // ICE and peer-connection changes both write state and failed, so they show whichever
            // event came last.
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) { state = s.name; failed = s == PeerConnection.IceConnectionState.FAILED }
            override fun onConnectionChange(s: PeerConnection.PeerConnectionState) { state = s.name; failed = s == PeerConnection.PeerConnectionState.FAILED }
            override fun onIceConnectionReceivingChange(v: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            // A null mid is sent as "0"; candidates gathered after close() are dropped.
            override fun onIceCandidate(c: IceCandidate) { if (!closed) outgoing.add(mapOf("candidate" to c.sdp, "mid" to (c.sdpMid ?: "0"), "line" to c.sdpMLineIndex)) }
            override fun onIceCandidatesRemoved(c: Array<IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(c: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onTrack(t: RtpTransceiver) {
                (t.receiver.track() as? AudioTrack)?.also { remote = it; it.setVolume(volume) }
            }
        }))
        // Only the sending side owns a local source and track, and close() disposes them if
        // present.
        if (source) {
            audioSource = factory.createAudioSource(MediaConstraints())
            track = factory.createAudioTrack("baby-audio", audioSource)
        }
    }

    // Narrows the transceiver's codecs to Opus, taken from sender capabilities on the source and
    // receiver capabilities on the listener; throws IllegalStateException if Opus is absent or
    // cannot be set.
    private fun opus(t: RtpTransceiver) {
        val caps = if (source) factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)
        else factory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)
        val c = caps.codecs.filter { it.name.equals("opus", true) }
        check(c.isNotEmpty()) { "Opus unavailable" }
        check(t.setCodecPreferences(c).isSuccess) { "Cannot select Opus" }
    }

    // Bridges a callback-based SDP operation into a suspend call; set operations yield null.
    private suspend fun sdp(create: Boolean, block: (SdpObserver) -> Unit) = withTimeout(15_000) {
        suspendCancellableCoroutine<SessionDescription?> {
            block(object : SdpObserver {
                override fun onCreateSuccess(s: SessionDescription) { if (it.isActive) it.resume(s) }
                override fun onSetSuccess() { if (it.isActive) it.resume(null) }
                override fun onCreateFailure(e: String) { if (it.isActive) it.resumeWithException(IllegalStateException(e)) }
                override fun onSetFailure(e: String) { if (it.isActive) it.resumeWithException(IllegalStateException(e)) }
            })
        }
    }

    // Listener only: adds a receive-only audio transceiver, creates the offer, sets it as local
    // and returns its SDP to send to the source.
    suspend fun offer(): String {
        check(!source)
        val t = peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        opus(t)
        val d = checkNotNull(sdp(true) { peer.createOffer(it, MediaConstraints()) })
        sdp(false) { peer.setLocalDescription(it, d) }
        return d.description
    }

    // Source only: the offer must produce exactly one transceiver, since single() throws
    // otherwise. The track is attached to it as send-only before the answer is created, so the
    // answer describes sending audio.
    suspend fun answer(s: String): String {
        check(source)
        sdp(false) { peer.setRemoteDescription(it, SessionDescription(SessionDescription.Type.OFFER, s)) }
        // Set before the slow steps below, so candidates that arrive meanwhile are added directly
        // rather than buffered.
        remoteReady = true
        val t = peer.transceivers.single()
        check(t.sender.setTrack(track, false))
        check(t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY))
        opus(t)
        val p = t.sender.parameters
        // Caps every encoding at 24 kbps, well within Opus speech quality.
        p.encodings.forEach { it.maxBitrateBps = 24_000 }
        t.sender.setParameters(p)
        val d = checkNotNull(sdp(true) { peer.createAnswer(it, MediaConstraints()) })
        sdp(false) { peer.setLocalDescription(it, d) }
        // Candidates buffered before the offer was applied are handed over now.
        flush()
        return d.description
    }

    // Listener side: applies the source's answer once, then releases buffered candidates; later
    // calls do nothing.
    suspend fun accept(s: String) {
        if (!remoteReady) {
            sdp(false) { peer.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, s)) }
            remoteReady = true
            flush()
        }
    }

    @Synchronized private fun flush() { pending.forEach(peer::addIceCandidate); pending.clear() }

    // Each map needs "line" and "candidate", or the casts throw; "mid" defaults to "0".
    // Synchronized with flush() so that no candidate is both buffered and missed.
    @Synchronized fun candidates(list: List<Map<String, Any?>>) = list.forEach {
        val c = IceCandidate(it["mid"] as? String ?: "0", (it["line"] as Number).toInt(), it["candidate"] as String)
        if (remoteReady) peer.addIceCandidate(c) else pending += c
    }

    // Hands out at most 40 queued candidates per call, so a large backlog takes several calls.
    fun drain(): List<Map<String, Any?>> = buildList { repeat(40) { outgoing.poll()?.let(::add) } }

    // Stats arrive asynchronously, so the fields update some time after this returns. The RTT is
    // reported in seconds: 0.042 becomes 42 ms.
    fun sampleStats() { if (!closed) peer.getStats { r ->
        r.statsMap.values.forEach {
            if (it.type == "candidate-pair" && it.members["state"] == "succeeded" && it.members["nominated"] == true)
                roundTripMs = (it.members["currentRoundTripTime"] as? Number)?.let { rtt -> (rtt.toDouble() * 1000).toLong() }
            if (it.type == "inbound-rtp" && (it.members["kind"] == "audio" || it.members["mediaType"] == "audio"))
                // A report without bytesReceived resets the count to 0.
                bytesReceived = (it.members["bytesReceived"] as? Number)?.toLong() ?: 0L
        }
    } }

    // Clamped to 0..1, so 1.5 is stored as 1.0.
    fun volume(v: Double) { volume = v.coerceIn(0.0, 1.0); remote?.setVolume(volume) }

    // Idempotent: the closed flag makes a second call return at once. Connection objects are
    // released before the factory and device module, and listeners then see recording stop and
    // state "Disconnected".
    @Synchronized fun close() {
        if (closed) return
        closed = true
        peer.close(); peer.dispose(); track?.dispose(); audioSource?.dispose(); factory.dispose(); adm.release()
        recording(false); state = "Disconnected"
    }
}
