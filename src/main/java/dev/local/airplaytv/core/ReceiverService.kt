/*
 * Android service that hosts a ReceiverController for its own lifetime. onCreate builds the
 * controller, holds a Wi-Fi multicast lock and tries to enter the foreground. Each onStartCommand
 * turns intent extras into a ReceiverConfig and asks the controller to start, which the controller
 * ignores while already running. onDestroy shuts the controller down and releases the lock, and
 * startOnLaunch in the companion packs a config into extras.
 */
package dev.local.airplaytv.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.util.Log

class ReceiverService : Service() {
    private var controller: ReceiverController? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        controller = ReceiverController(this)
        acquireMulticastLock()
        startForegroundSafely()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as after a sticky restart, falls back to the default name with video and
        // audio on; latencyProfile is never carried in extras, so it stays at its default.
        val config = ReceiverConfig(
            displayName = intent?.getStringExtra(EXTRA_DISPLAY_NAME) ?: ReceiverConfig().displayName,
            video = intent?.getBooleanExtra(EXTRA_VIDEO, true) ?: true,
            audio = intent?.getBooleanExtra(EXTRA_AUDIO, true) ?: true,
        )
        controller?.start(config)
        return START_STICKY
    }

    override fun onDestroy() {
        controller?.shutdown()
        multicastLock?.release()
        multicastLock = null
        super.onDestroy()
    }

    private fun acquireMulticastLock() {
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager ?: return
        multicastLock = wifiManager.createMulticastLock("AirPlayTvMdns").apply {
            // Not reference-counted, so the single release in onDestroy frees the lock.
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun startForegroundSafely() {
        try {
            startForeground(NOTIFICATION_ID, buildNotification())
        } catch (throwable: SecurityException) {
            Log.w(TAG, "Foreground notification permission unavailable; receiver remains activity-scoped.", throwable)
        }
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists is allowed, so building the notification
        // again does not fail.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "AirPlay Receiver",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // Falls back to an empty Intent when the package has no launcher activity.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(ReceiverConfig().displayName)
            .setContentText("Ready for Mac screen mirroring")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "ReceiverService"
        private const val CHANNEL_ID = "airplay_receiver"
        private const val NOTIFICATION_ID = 1001
        private const val EXTRA_DISPLAY_NAME = "display_name"
        private const val EXTRA_VIDEO = "video"
        private const val EXTRA_AUDIO = "audio"

        fun startOnLaunch(context: Context, config: ReceiverConfig = ReceiverConfig()) {
            val intent = Intent(context, ReceiverService::class.java)
                .putExtra(EXTRA_DISPLAY_NAME, config.displayName)
                .putExtra(EXTRA_VIDEO, config.video)
                .putExtra(EXTRA_AUDIO, config.audio)
            // startForegroundService requires the service to call startForeground promptly, which
            // onCreate does through startForegroundSafely.
            context.startForegroundService(intent)
        }
    }
}
