/*
 * Turns a file of AAC frames into a seekable MPEG-4 audio file and plays such files in Compose.
 * seekableRecording reads frames through AdtsFrames.next until it returns null. It stamps each
 * frame with AdtsFrames.timeUs of its index and writes it to a single-track MediaMuxer. On any
 * failure it deletes the partial output. RecordingPlayback creates one MediaPlayer per file and
 * lifecycle, prepares it asynchronously, and mirrors its state into Compose state that listeners
 * and a 250 ms polling loop keep current.
 */
package com.alvafen.parent

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Work runs on the IO dispatcher, and the caller owns the returned temp file in the cache
 * directory.
 */
internal suspend fun seekableRecording(context: Context, source: File): File = withContext(Dispatchers.IO) {
    val output = File.createTempFile("archive-", ".m4a", context.cacheDir)
    var muxer: MediaMuxer? = null
    try {
        // The track format is fixed here rather than read from the source, so every source frame
        // must match 48 kHz mono AAC LC.
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            48000,
            1
        ).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            // AudioSpecificConfig: AAC LC, 48 kHz sample-rate index, mono.
            setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x11.toByte(), 0x88.toByte())))
        }
        // The nullable muxer variable records whether a release is still owed: it is cleared after
        // the normal release, so the catch block never releases twice.
        val target = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        muxer = target
        val track = target.addTrack(format)
        target.start()
        var index = 0L
        source.inputStream().buffered().use { input ->
            while (true) {
                // Cancellation throws here, and the catch block then deletes the partial file and
                // rethrows.
                ensureActive()
                val frame = AdtsFrames.next(input) ?: break
                // Every frame is marked as a key frame and spans the whole array from offset 0,
                // with its timestamp derived only from its position in the sequence.
                val info = MediaCodec.BufferInfo().apply {
                    set(0, frame.size, AdtsFrames.timeUs(index), MediaCodec.BUFFER_FLAG_KEY_FRAME)
                }
                target.writeSampleData(track, ByteBuffer.wrap(frame), info)
                index += 1
            }
        }
        // An empty source fails with IllegalStateException, which the catch turns into deleting
        // the output file.
        check(index > 0) { "Recording contains no audio frames" }
        target.stop()
        target.release()
        muxer = null
        output
    } catch (error: Exception) {
        // A failing release is swallowed so it cannot replace the original error that is rethrown.
        runCatching { muxer?.release() }
        output.delete()
        throw error
    }
}

/**
 * Negative input counts as zero, and hours appear only when nonzero: 3_725_000 ms gives "1:02:05",
 * and 65_000 ms gives "01:05".
 */
private fun playbackTime(milliseconds: Int): String {
    val seconds = milliseconds.coerceAtLeast(0) / 1000
    val hours = seconds / 3600
    val minutes = (seconds / 60) % 60
    val remaining = seconds % 60
    return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remaining)
    else String.format(Locale.ROOT, "%02d:%02d", minutes, remaining)
}

@Composable
internal fun RecordingPlayback(file: File) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying every state on the file resets the whole player state when a different file is shown.
    var player by remember(file) { mutableStateOf<MediaPlayer?>(null) }
    var ready by remember(file) { mutableStateOf(false) }
    var playing by remember(file) { mutableStateOf(false) }
    var duration by remember(file) { mutableIntStateOf(0) }
    var position by remember(file) { mutableIntStateOf(0) }
    var draggingPosition by remember(file) { mutableStateOf<Float?>(null) }
    var status by remember(file) { mutableStateOf("Preparing recording") }

    // A change of file or lifecycle disposes the old player and builds a fresh one.
    DisposableEffect(file, lifecycle) {
        val created = MediaPlayer()
        player = created
        created.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        // Each listener compares against the current player, so callbacks from a replaced player
        // cannot change the state.
        created.setOnPreparedListener { prepared ->
            if (created !== player) return@setOnPreparedListener
            duration = prepared.duration.coerceAtLeast(0)
            ready = true
            status = "Ready"
        }
        created.setOnCompletionListener { _ ->
            if (created !== player) return@setOnCompletionListener
            playing = false
            // Parking the position at the duration lets the Play button rewind to 0 before
            // starting again.
            position = duration
            status = "Finished"
        }
        created.setOnSeekCompleteListener { seeked ->
            if (created === player && ready) position = seeked.currentPosition.coerceIn(0, duration)
        }
        created.setOnErrorListener { _, _, _ ->
            if (created === player) {
                ready = false
                playing = false
                status = "This recording could not be played"
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        // If setDataSource or prepareAsync fails, only the status changes; ready stays false, so
        // every control stays disabled.
        runCatching {
            created.setDataSource(file.absolutePath)
            created.prepareAsync()
        }.onFailure { status = "Playback failed: ${it.localizedMessage}" }

        // Pause playback when the screen is stopped.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && created === player && ready) {
                runCatching { if (created.isPlaying) created.pause() }
                playing = false
                status = "Paused"
            }
        }
        lifecycle.addObserver(observer)
        // The listeners are detached before release so no callback reaches state after disposal.
        onDispose {
            lifecycle.removeObserver(observer)
            // The player state is cleared only if a newer effect has not already installed its own
            // player.
            if (created === player) player = null
            created.setOnPreparedListener(null)
            created.setOnCompletionListener(null)
            created.setOnSeekCompleteListener(null)
            created.setOnErrorListener(null)
            created.release()
        }
    }

    // Polling pauses while the slider is dragged, so the thumb is not pulled back under the
    // finger.
    LaunchedEffect(file) {
        while (isActive) {
            if (ready && draggingPosition == null) {
                runCatching { player?.currentPosition }.getOrNull()?.let {
                    position = it.coerceIn(0, duration)
                }
            }
            delay(250)
        }
    }

    // The target is clamped and the position is set at once. For example, with a duration of 60000
    // and a position of 5000, the -15s button asks for -10000 and seeks to 0.
    fun seekTo(target: Int) {
        val currentPlayer = player ?: return
        if (!ready) return
        val bounded = target.coerceIn(0, duration)
        runCatching { currentPlayer.seekTo(bounded.toLong(), MediaPlayer.SEEK_CLOSEST) }
            .onSuccess { position = bounded }
            .onFailure { status = "Unable to seek: ${it.localizedMessage}" }
    }

    Text("Recording player", style = MaterialTheme.typography.titleLarge)
    Text(status)
    Text(
        "${playbackTime(draggingPosition?.toInt() ?: position)} / ${playbackTime(duration)}"
    )
    // Forcing the upper bound to at least 1 keeps the slider range nonempty before the duration is
    // known.
    val visualPosition = (draggingPosition ?: position.toFloat()).coerceIn(0f, duration.coerceAtLeast(1).toFloat())
    Slider(
        value = visualPosition,
        onValueChange = { draggingPosition = it },
        enabled = ready && duration > 0,
        valueRange = 0f..duration.coerceAtLeast(1).toFloat(),
        onValueChangeFinished = {
            draggingPosition?.let { seekTo(it.toInt()) }
            draggingPosition = null
        }
    )
    Text("Drag the slider to listen from any point in this downloaded recording.")
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        OutlinedButton(onClick = { seekTo(position - 15_000) }, enabled = ready) { Text("-15s") }
        Button(
            onClick = {
                runCatching {
                    player?.let { current ->
                        if (playing) {
                            current.pause()
                            playing = false
                            status = "Paused"
                        } else {
                            // Starting at or past the end first rewinds to 0, otherwise start
                            // would play nothing.
                            if (position >= duration) seekTo(0)
                            current.start()
                            playing = true
                            status = "Playing"
                        }
                    }
                }.onFailure { status = "Playback failed: ${it.localizedMessage}" }
            },
            enabled = ready
        ) { Text(if (playing) "Pause" else "Play") }
        OutlinedButton(onClick = { seekTo(position + 15_000) }, enabled = ready) { Text("+15s") }
    }
}
