/*
 * Records push-to-talk audio and sends it for transcription. startRecording opens the microphone
 * and starts a thread that appends raw PCM to an in-memory buffer. stopRecording (or
 * cancelRecording) goes through finish, which stops that thread before the buffer is read.
 * transcribe posts the resulting WAV through the shared postToOpenAI and deletes the file
 * afterwards. Calls must pair: start, then stop or cancel.
 */
package com.galvevik.ai.data.repository

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Push-to-talk audio: records the microphone as 16 kHz mono 16-bit PCM, writes it to a WAV file in
 * the app's cache and has the transcription endpoint turn it into text.
 */
class WhisperRepository(private val context: Context) {

    /**
     * startRecording sets recorder, reader and pcm together, and finish clears recorder and reader
     * together; a non-null recorder means a recording is in progress.
     */
    private var recorder: AudioRecord? = null
    private var reader: Thread? = null
    private var pcm = ByteArrayOutputStream()
    /**
     * Volatile so the reader thread sees the false that finish writes and leaves its loop.
     */
    @Volatile private var recording = false

    /** False when the microphone can't be opened (no permission, busy, no device). */
    @SuppressLint("MissingPermission") // MainActivity asks for RECORD_AUDIO before it records
    fun startRecording(): Boolean {
        // The buffer is at least SAMPLE_RATE bytes, which is 0.5 s of 16-bit mono audio: 16000
        // bytes at 32000 bytes per second.
        val bufferSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), SAMPLE_RATE)
        // A constructor failure, such as bad parameters or a refused microphone, becomes false
        // instead of an exception.
        val record = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        }.getOrNull() ?: return false
        // An uninitialised record is released at once so the microphone is not held.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        // Each recording gets a new stream that the thread captures directly, so one recording's
        // bytes never land in another's buffer.
        val out = ByteArrayOutputStream()
        record.startRecording()
        // Set before the thread starts; otherwise its loop could see false and exit at once.
        recording = true
        recorder = record
        pcm = out
        // Reads 4096-byte chunks until the flag clears; a read returning zero or an error code
        // adds nothing.
        reader = thread(name = "ptt-recorder") {
            val buffer = ByteArray(4096)
            while (recording) {
                val n = record.read(buffer, 0, buffer.size)
                if (n > 0) out.write(buffer, 0, n)
            }
        }
        return true
    }

    /** The recording as a WAV file, or null when it is shorter than MIN_SECONDS. */
    fun stopRecording(): File? {
        // finish joins the reader thread first, so pcm holds every byte before it is copied.
        if (!finish()) return null
        val audio = pcm.toByteArray()
        // The minimum is 16000 samples × 2 bytes × 0.5 = 16000 bytes; shorter clips return null
        // and write no file.
        if (audio.size < SAMPLE_RATE * 2 * MIN_SECONDS) return null
        // The same cache file name is reused, so each recording overwrites the last.
        val file = File(context.cacheDir, "ptt.wav")
        file.writeBytes(wavHeader(audio.size) + audio)
        return file
    }

    /**
     * Drops the recording; the buffer is simply left until the next start replaces it.
     */
    fun cancelRecording() {
        finish()
    }

    /** Posts the file to the transcription endpoint (whisper-1) and returns its text. */
    fun transcribe(apiKey: String, file: File): Result<String> = runCatching {
        // A multipart form with the model name and the WAV under the field name file.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("model", "whisper-1")
            .addFormDataPart("file", file.name, file.asRequestBody("audio/wav".toMediaType()))
            .build()
        // finally deletes the file whether the post succeeds or throws.
        try {
            gson.fromJson(postToOpenAI(apiKey, "audio/transcriptions", body), Transcription::class.java).text.trim()
        } finally {
            file.delete()
        }
    }

    /** Stops and releases the microphone; false when nothing was recording. */
    private fun finish(): Boolean {
        // A second call finds recorder null and returns false, so stop and cancel are harmless
        // when idle.
        val record = recorder ?: return false
        recording = false
        // Order matters: clear the flag, stop, join the thread, then release, so read never runs
        // on a released record.
        record.stop()
        reader?.join()
        record.release()
        recorder = null
        reader = null
        return true
    }

    /**
     * A 44-byte PCM WAV header: RIFF size 36 + dataSize, a 16-byte fmt chunk, format 1, one
     * channel, byte rate 32000, block align 2 and 16 bits, then the data length. One second of
     * audio, 32000 bytes, gives a RIFF size of 32036.
     */
    private fun wavHeader(dataSize: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(dataSize)
        .array()

    /**
     * Gson fills text from the reply's text field.
     */
    private class Transcription(val text: String)

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val MIN_SECONDS = 0.5
    }
}
