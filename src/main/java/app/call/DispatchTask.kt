package app.call

import android.app.job.JobParameters
import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.net.Uri
import androidx.biometric.BiometricFragment
import androidx.biometric.BiometricPrompt
import androidx.browser.trusted.TrustedWebActivityServiceConnectionPool
import androidx.core.content.res.ResourcesCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import androidx.lifecycle.DispatchQueue
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.audio.AudioManagerCompat
import androidx.media3.common.util.ConditionVariable
import androidx.media3.exoplayer.analytics.MediaMetricsListener
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewStartUpResult
import androidx.window.embedding.ExtensionEmbeddingBackend
import androidx.window.layout.WindowLayoutInfo
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import com.cloudwebrtc.webrtc.utils.AnyThreadResult
import com.cloudwebrtc.webrtc.utils.AnyThreadSink
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import results.ResultHolder
import config.AppConfig
import compress.ImageMethodCall
import replies.ResultWrapper
import formats.EncoderRegistry
import encoders.ImageEncoder
import util.CallUiLauncher
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import playback.PlayerState

// Runs one of several deferred actions, selected by kind, on the given target and argument.
class DispatchTask(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?
) : Runnable {
    /**
     * Each kind casts target and argument to fixed types. A mismatched pair throws
     * ClassCastException when the task runs, not when it is posted.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val self  = target as com.zenvinix.motion.IncomingCallActivity
                val bmp   = argument as android.graphics.Bitmap
                self.profileImageView.setImageBitmap(bmp)
                android.util.Log.d("IncomingCallActivity", "✅ Profile image loaded")
            }
            1 -> {
                val self     = target as com.zenvinix.motion.MainActivity
                android.util.Log.d("MotionMainActivity", "📞 [ZEGO_CALL] Retry check - Flutter ready: ${self.flutterReady}")
                val ready    = self.flutterReady
                val callback = argument as ReadyCallback
                // Readiness is checked only once here. If it is not ready, the callback is handed
                // to a CallbackTask posted 1500 ms later, and this task is not posted again.
                if (ready) {
                    callback.invoke()
                } else {
                    android.util.Log.d("MotionMainActivity", "📞 [ZEGO_CALL] Still not ready, final retry in 1500ms...")
                    self.handler.postDelayed(CallbackTask(callback, 1), 1500)
                }
            }
            2 -> {
                val holder = target as ResultHolder
                holder.result.success(argument)
            }
            3 -> {
                val context = argument as Context
                val call    = target as ImageMethodCall
                // Arguments: [data, width, height, quality, rotation, keepRotation, format, keepExif, inSampleSize]
                val args           = call.call.arguments as List<Any>
                val imageData      = args[0] as ByteArray
                val origin_width   = args[1] as Int
                val origin_height  = args[2] as Int
                val quality        = args[3] as Int
                val rotation       = args[4] as Int
                val keepRotation   = args[5] as Boolean
                val format         = args[6] as Int
                val keepExif       = args[7] as Boolean
                val inSampleSize   = args[8] as Int
                // Stays 0 unless keepRotation is set. Unreadable EXIF is swallowed below and also
                // leaves 0.
                var rotationDegrees = 0
                if (keepRotation) {
                    try {
                        val exif = ExifInterface(java.io.ByteArrayInputStream(imageData))
                        rotationDegrees =
                            exif.rotationDegrees // The rotation degrees of the image needs to be checked with exif code.
                    } catch (ex: Exception) {

                    }
                }
                // Quarter turns swap the sides: a 4000x3000 source with EXIF 90 gives 3000x4000. 0
                // and 180 keep the original order.
                val result_width  = if (rotationDegrees == 90 || rotationDegrees == 270) origin_height else origin_width
                val result_height = if (rotationDegrees == 90 || rotationDegrees == 270) origin_width  else origin_height
                // An unknown format shows an error, replies null and returns before any stream is
                // created.
                val encoder = EncoderRegistry.encoders[format] as ImageEncoder?
                if (encoder == null) {
                    CallUiLauncher.showError("No support format.")
                    call.reply(null)
                    return
                }
                // The sum is not reduced modulo 360: rotation 90 plus EXIF 270 passes 360 to the
                // encoder.
                val total_rotation = rotation + rotationDegrees
                val outputStream = ByteArrayOutputStream()
                try {
                    encoder.encode(
                        context,
                        imageData,
                        outputStream,
                        result_width,
                        result_height,
                        quality,
                        total_rotation,
                        keepExif,
                        inSampleSize
                    )
                    // The reply is inside the try, so an encoder exception gives a null reply
                    // instead. Each call gets exactly one reply.
                    call.reply(outputStream.toByteArray())
                } catch (ex: Exception) {
                    if (AppConfig.debug) {
                        ex.printStackTrace()
                    }
                    call.reply(null)
                } finally {
                    // Runs on both paths. The bytes were already copied out by toByteArray before
                    // this.
                    outputStream.close()
                }
            }
            4 -> {
                // A null result is skipped without a reply. The argument must be Serializable or
                // null.
                val callback = target as MethodChannel.Result?
                if (callback != null) {
                    callback.success(argument as java.io.Serializable?)
                }
            }
            5 -> {
                val holder = target as ResultWrapper
                holder.result.success(argument)
            }
            6 -> {
                val fragment = target as BiometricFragment
                BiometricFragment.c(fragment, argument as BiometricPrompt.AuthenticationResult)
            }
            7 -> {
                val pool = target as TrustedWebActivityServiceConnectionPool
                TrustedWebActivityServiceConnectionPool.a(pool, argument as Uri)
            }
            8 -> {
                val callback = target as ResourcesCompat.FontCallback
                ResourcesCompat.FontCallback.a(callback, argument as Typeface)
            }
            9 -> {
                val queue = target as DispatchQueue
                DispatchQueue.a(queue, argument as Runnable)
            }
            10 -> {
                val player = target as SimpleBasePlayer
                SimpleBasePlayer.p(player, argument as PlayerState)
            }
            11 -> {
                // Both values may be null here and are passed on unchecked.
                val context = target as Context?
                val runnable = argument as ConditionVariable?
                AudioManagerCompat.a(context, runnable)
            }
            12 -> {
                val self = target as MediaMetricsListener
                val event = argument as TrackChangeEvent?
                MediaMetricsListener.d(self, event)
            }
            13 -> {
                val self = target as MediaMetricsListener
                val event = argument as NetworkEvent?
                MediaMetricsListener.c(self, event)
            }
            14 -> {
                val self = target as MediaMetricsListener
                val event = argument as PlaybackErrorEvent?
                MediaMetricsListener.a(self, event)
            }
            15 -> {
                val self = target as MediaMetricsListener
                val metrics = argument as PlaybackMetrics?
                MediaMetricsListener.b(self, metrics)
            }
            16 -> {
                val self = target as MediaMetricsListener
                val event = argument as PlaybackStateEvent?
                MediaMetricsListener.e(self, event)
            }
            17 -> {
                val dispatcher = target as AudioRendererEventListener.EventDispatcher
                AudioRendererEventListener.EventDispatcher.m(dispatcher, argument as String?)
            }
            18 -> {
                // Both values may be null here and are passed on unchecked.
                val listener = target as AudioSink.Listener?
                val config = argument as AudioSink.AudioTrackConfig?
                DefaultAudioSink.a(listener, config)
            }
            19 -> {
                val self = target as SphericalGLSurfaceView
                val surfaceTexture = argument as SurfaceTexture?
                SphericalGLSurfaceView.b(self, surfaceTexture)
            }
            20 -> {
                // Both values may be null here and are passed on unchecked.
                val callback = target as WebViewCompat.WebViewStartUpCallback?
                val result = argument as WebViewStartUpResult?
                WebViewCompat.d(callback, result)
            }
            21 -> {
                val wrapper = target as ExtensionEmbeddingBackend.SplitListenerWrapper?
                val info = argument as ArrayList<Any?>?
                ExtensionEmbeddingBackend.SplitListenerWrapper.a(wrapper, info)
            }
            22 -> {
                val wrapper = target as SidecarWindowBackend.WindowLayoutChangeCallbackWrapper?
                val layoutInfo = argument as WindowLayoutInfo?
                SidecarWindowBackend.WindowLayoutChangeCallbackWrapper.a(wrapper, layoutInfo)
            }
            23 -> {
                // Passing false asks for no reschedule, so the scheduler will not rerun this job.
                val service = target as JobInfoSchedulerService
                val params = argument as JobParameters?
                service.jobFinished(params, false)
            }
            24 -> {
                val manager = target as AudioSwitchManager
                val receiver = argument as Class<*>?
                AudioSwitchManager.c(manager, receiver)
            }
            25 -> {
                val result = target as AnyThreadResult
                AnyThreadResult.a(result, argument)
            }
            26 -> {
                val sink = target as AnyThreadSink
                AnyThreadSink.b(sink, argument)
            }
            27 -> {
                val handler = target as FlutterCallkitIncomingPlugin.EventCallbackHandler?
                val params = argument as MutableMap<Any?, Any?>?
                FlutterCallkitIncomingPlugin.EventCallbackHandler.a(handler, params)
            }
            28 -> {
                val policy = target as FragmentStrictMode.Policy?
                val violation = argument as Violation?
                FragmentStrictMode.b(policy, violation)
            }
            else -> {
                // Every kind above 28, and any negative kind, lands here. The target must then be
                // a String or null.
                val message = target as String?
                val violation2 = argument as Violation?
                FragmentStrictMode.a(message, violation2)
            }
        }
    }
}
