// Stand-in of the org.webrtc classes and members that com.alvafen.shared.AudioRtc calls, for tests
// only: the real package (io.github.webrtc-sdk:android) needs its Android native library, which can't
// load on a JVM. It is compiled with the tests, so it stands ahead of the real classes on the test
// class path. Peer connections in one JVM find each other through the SDP text they exchange, each
// gathers one host candidate on a real 127.0.0.1 UDP socket, and a link comes up once both sides set
// both descriptions and added a candidate of the other. No audio flows; the stats count it.
package org.webrtc

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.PeerConnection.IceTransportsType
import org.webrtc.RtpTransceiver.RtpTransceiverDirection
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

private val CODECS = listOf("opus", "PCMU", "PCMA")

class MediaConstraints
class MediaStream
class DataChannel
class AudioSource { fun dispose() {} }

open class MediaStreamTrack {
    enum class MediaType { MEDIA_TYPE_AUDIO }
    open fun dispose() {}
}

class AudioTrack : MediaStreamTrack() {
    @JvmField var volume = 1.0
    fun setVolume(volume: Double) { this.volume = volume }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class RtcError(private val success: Boolean) { fun isSuccess() = success }

class RtpCapabilities(@JvmField var codecs: List<CodecCapability>) {
    class CodecCapability(@JvmField var name: String)
}

class RtpParameters {
    @JvmField val encodings = listOf(Encoding())
    class Encoding { @JvmField var maxBitrateBps: Int? = null }
}

class RtpSender {
    internal var sending: MediaStreamTrack? = null
    internal var params = RtpParameters()
    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean { sending = track; return true }
    fun getParameters() = params
    fun setParameters(parameters: RtpParameters): Boolean { params = parameters; return true }
}

class RtpReceiver(private val track: MediaStreamTrack) { fun track(): MediaStreamTrack = track }

class RtpTransceiver internal constructor(internal var mode: RtpTransceiverDirection) {
    enum class RtpTransceiverDirection { SEND_ONLY, RECV_ONLY }
    class RtpTransceiverInit(internal val direction: RtpTransceiverDirection)

    val sender = RtpSender()
    val receiver = RtpReceiver(AudioTrack())
    internal var kept = CODECS

    fun setDirection(direction: RtpTransceiverDirection): Boolean { mode = direction; return true }

    fun setCodecPreferences(codecs: List<RtpCapabilities.CodecCapability>): RtcError {
        val names = codecs.map { c -> CODECS.firstOrNull { it.equals(c.name, true) } }
        if (names.isEmpty() || null in names) return RtcError(false)
        kept = names.filterNotNull()
        return RtcError(true)
    }
}

class RTCStats(val type: String, val members: Map<String, Any>)
class RTCStatsReport(val statsMap: Map<String, RTCStats>)
fun interface RTCStatsCollectorCallback { fun onStatsDelivered(report: RTCStatsReport) }

class PeerConnectionFactory private constructor(private val adm: AudioDeviceModule?) {
    class InitializationOptions {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(context: android.content.Context) = Builder() }
    }

    class Builder {
        private var adm: AudioDeviceModule? = null
        fun setAudioDeviceModule(module: AudioDeviceModule) = apply { adm = module }
        fun createPeerConnectionFactory() = PeerConnectionFactory(adm)
    }

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer, adm as? JavaAudioDeviceModule)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack()
    fun getRtpSenderCapabilities(type: MediaStreamTrack.MediaType) = RtpCapabilities(CODECS.map { RtpCapabilities.CodecCapability(it) })
    fun getRtpReceiverCapabilities(type: MediaStreamTrack.MediaType) = getRtpSenderCapabilities(type)
    fun dispose() {}
}

class PeerConnection internal constructor(
    private val config: RTCConfiguration,
    private val observer: Observer,
    private val adm: JavaAudioDeviceModule?,
) {
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_CONTINUALLY }
    enum class IceTransportsType { RELAY, ALL }
    enum class SignalingState
    enum class IceGatheringState
    enum class IceConnectionState { CONNECTED, FAILED }
    enum class PeerConnectionState { CONNECTED, FAILED }

    class IceServer {
        class Builder {
            fun setUsername(username: String) = this
            fun setPassword(password: String) = this
            fun createIceServer() = IceServer()
        }
        companion object { @JvmStatic fun builder(urls: List<String>) = Builder() }
    }

    class RTCConfiguration(iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics? = null
        @JvmField var continualGatheringPolicy: ContinualGatheringPolicy? = null
        @JvmField var iceTransportsType = IceTransportsType.ALL
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onConnectionChange(state: PeerConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver)
    }

    private companion object { val peers = ConcurrentHashMap<Int, PeerConnection>() }

    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    // The socket's port names this peer in its SDP and its host candidate.
    private val id = socket.localPort.also { peers[it] = this }
    private val list = mutableListOf<RtpTransceiver>()
    private val heard = mutableSetOf<Int>()
    private var local: SessionDescription? = null
    private var remote: PeerConnection? = null
    private var remoteCodecs = emptyList<String>()
    private var connectedAt = 0L
    private var closed = false

    fun addTransceiver(type: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit) =
        RtpTransceiver(init.direction).also { list += it }

    fun getTransceivers(): List<RtpTransceiver> = list.toList()

    private fun sdp(t: RtpTransceiver, codecs: List<String>) =
        "v=0\r\no=- $id 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF\r\na=mid:0\r\n" +
            (if (t.mode == RtpTransceiverDirection.SEND_ONLY) "a=sendonly\r\n" else "a=recvonly\r\n") +
            codecs.mapIndexed { i, c -> "a=rtpmap:${96 + i} $c/48000\r\n" }.joinToString("")

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(list.first(), list.first().kept)))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val t = list.first()
        val both = remoteCodecs.filter { c -> t.kept.any { it.equals(c, true) } }
        if (both.isEmpty()) observer.onCreateFailure("No codec in common")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(t, both)))
    }

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        val first = local == null
        local = description
        observer.onSetSuccess()
        if (first && !closed && config.iceTransportsType != IceTransportsType.RELAY)
            this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $id typ host"))
        connect()
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        val lines = description.description.lines()
        val other = lines.firstOrNull { it.startsWith("o=- ") }?.split(' ')?.get(1)?.toIntOrNull()?.let(peers::get)
            ?: return observer.onSetFailure("No peer answers this description")
        remote = other
        remoteCodecs = lines.filter { it.startsWith("a=rtpmap:") }.map { it.substringAfter(' ').substringBefore('/') }
        val sends = "a=sendonly" in lines
        if (list.isEmpty()) list += RtpTransceiver(if (sends) RtpTransceiverDirection.RECV_ONLY else RtpTransceiverDirection.SEND_ONLY)
        observer.onSetSuccess()
        if (sends) this.observer.onTrack(list.first())
        connect()
    }

    // Refused before the remote description is set, as WebRTC does.
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remote == null || closed) return false
        heard += candidate.sdp.split(' ')[5].toInt()
        connect()
        return true
    }

    private fun ready() = local != null && remote?.let { it.id in heard } == true

    private fun connect() {
        val other = remote ?: return
        if (connectedAt != 0L || !ready() || other.remote !== this || !other.ready()) return
        connectedAt = System.nanoTime()
        other.connectedAt = connectedAt
        for (p in listOf(this, other)) {
            p.observer.onIceConnectionChange(IceConnectionState.CONNECTED)
            p.observer.onConnectionChange(PeerConnectionState.CONNECTED)
            if (p.list.any { it.mode == RtpTransceiverDirection.SEND_ONLY && it.sender.sending != null }) p.adm?.startRecording()
        }
    }

    // One real datagram round trip between the two sockets.
    private fun roundTripSeconds(other: PeerConnection): Double {
        val start = System.nanoTime()
        val packet = DatagramPacket(ByteArray(1), 1, InetAddress.getLoopbackAddress(), other.id)
        socket.send(packet)
        other.socket.receive(packet)
        other.socket.send(packet)
        socket.receive(packet)
        return (System.nanoTime() - start) / 1e9
    }

    fun getStats(callback: RTCStatsCollectorCallback) {
        val stats = mutableMapOf<String, RTCStats>()
        val other = remote
        if (connectedAt != 0L && !closed && other != null && !other.closed) {
            stats["pair"] = RTCStats("candidate-pair", mapOf("state" to "succeeded", "nominated" to true,
                "currentRoundTripTime" to roundTripSeconds(other)))
            other.list.firstOrNull { it.mode == RtpTransceiverDirection.SEND_ONLY }?.let {
                val bps = it.sender.params.encodings.first().maxBitrateBps ?: 32_000
                stats["inbound"] = RTCStats("inbound-rtp", mapOf("kind" to "audio",
                    "bytesReceived" to (System.nanoTime() - connectedAt) / 1000 * bps / 8_000_000))
            }
        }
        callback.onStatsDelivered(RTCStatsReport(stats))
    }

    fun close() {
        closed = true
        peers.remove(id)
        socket.close()
    }

    fun dispose() = close()
}
