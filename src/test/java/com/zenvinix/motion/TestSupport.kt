package com.zenvinix.motion

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNotificationManager
import java.time.Duration

/** Android launches MainActivity; the Flutter stand-in's messenger then plays Dart. */
fun launchMain(intent: Intent? = null): ActivityController<MainActivity> {
    MainActivity.isFlutterForeground = false
    MainActivity.isSocketAlive = false
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.dart: BinaryMessenger get() = flutterEngine!!.dartExecutor.binaryMessenger

/** The arguments of each call of [method] that native code sent to Dart. */
fun BinaryMessenger.sent(method: String): List<Any?> = sentToDart.filter { it.second.method == method }.map { it.second.arguments }

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun notifications(context: Context): ShadowNotificationManager =
    shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

/** Runs the main looper until [done] holds, for work that other threads post to it. */
fun awaitMain(done: () -> Boolean): Boolean {
    repeat(100) {
        idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}
