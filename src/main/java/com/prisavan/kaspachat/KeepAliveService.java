package com.prisavan.kaspachat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Foreground service that holds a persistent notification so Android does not
 * kill this app when it leaves the foreground or the screen turns off. It also
 * hosts the ZK prover when started with ZkProve.ACTION.
 */
public class KeepAliveService extends Service {

    private static final String CHANNEL = "connected";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent. That case takes the keep-alive
        // path.
        if (intent != null && ZkProve.ACTION.equals(intent.getAction())) {
            return ZkProve.start(this, intent);
        }
        // This is set before showing the notification so a proof finishing meanwhile does not stop
        // the service.
        ZkProve.keepAliveWanted = true;
        showForeground("Checking for new messages");
        // If the process is killed, the system restarts the service, arriving with a null intent
        // as handled above.
        return START_STICKY;
    }

    void showForeground(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Importance MIN: the notification is required but we keep it quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Background connection", NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            // Creating a channel that already exists does not change it, so this runs on every
            // call.
            nm.createNotificationChannel(ch);
        }

        Intent launch = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(
            this, 0, launch, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("KaspaChat is connected")
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pi)
            .build();

        // Id 1 is reused, so each call updates the text of the same single notification instead of
        // adding another.
        ServiceCompat.startForeground(this, 1, notification,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                : 0);
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
