// Stand-in for the receiver SDK's handler interface, which no registry serves: the callbacks
// that the app overrides, nothing more.
package com.sheentech.apsdk

interface IAirPlayMirroringHandler {
    fun on_video_stream_started()
    fun on_video_stream_codec(data: ByteArray)
    fun on_video_stream_data(data: ByteArray, timestamp: Long)
    fun on_video_stream_stopped()
    fun on_video_stream_heartbeat()
    fun on_audio_stream_started(format: Int)
    fun on_audio_stream_data(data: ByteArray, timestamp: Long)
    fun on_audio_stream_stopped()
    fun on_audio_set_volume(ratio: Float, volume: Float)
    fun on_audio_set_meta_data(data: ByteArray)
    fun on_audio_set_cover(format: String, data: ByteArray)
    fun on_audio_set_progress(ratio: Float, start: Long, current: Long, end: Long)
}
