/*
 * Handles an alarm broadcast that carries "titulo" and "mensagem" extras. It wakes the screen with
 * a wake lock, starts an air-horn sound, and posts a high-priority notification that opens
 * ProgramacaoActivity. The wake lock covers only the synchronous work in onReceive; the horn keeps
 * playing after the lock is released and frees itself when it finishes.
 */
package br.com.branenix.carnavalrio2018;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Lollipop and later use the blocos drawable; earlier versions fall back to the launcher icon.
     */
    private int getNotificationIcon(Notification.Builder notificationBuilder) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.icon_blocos;
        }
        return R.mipmap.ic_launcher;
    }

    private void notify(Context context, String title, String notificationMessage) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The current time in milliseconds, truncated to int, is both the notification id and the
        // PendingIntent request code. Successive alarms therefore add new notifications instead of
        // replacing the previous one.
        int notifyID = (int) System.currentTimeMillis();

        Intent notificationIntent = new Intent(context, ProgramacaoActivity.class);
        // Brings an existing ProgramacaoActivity to the front instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);


        // Points at the raw resource audiomix inside this app's package; it is used as the
        // notification sound.
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/audiomix");

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyID,
                notificationIntent, 0);

        android.app.Notification.Builder notificationBuilder = new Notification.Builder(context);

        // In the vibrate pattern the first value is a delay, then off and on times alternate: wait
        // 2 s, vibrate 2 s, pause 2 s, vibrate 2 s, pause 2 s.
        notificationBuilder
                .setTicker(notificationMessage)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(getNotificationIcon(notificationBuilder))
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(uri)
                .setVibrate(new long[] { 2000,2000,2000,2000,2000 });

        notificationBuilder.setContentIntent(pendingIntent);

        Notification novaNotificacao = notificationBuilder.build();

        notificationManager.notify(notifyID, novaNotificacao);
    }

    @SuppressLint("Wakelock")
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. ON_AFTER_RELEASE keeps
        // it lit for a short while after release.
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "TempWakeLock");
        wl.acquire();

        // The horn plays on its own, separate from the notification sound, and is released when
        // it ends.
        MediaPlayer buzzer = MediaPlayer.create(context, R.raw.air_horn);
        buzzer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        buzzer.start();

        // The broadcast must carry extras, and both values are cast to String.
        String title = (String) intent.getExtras().get("titulo");
        String message = (String) intent.getExtras().get("mensagem");

        // The dialog is built but never shown; only the notification reaches the user.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setTitle(title);

        notify(context, title, message);

        // Released at the end of onReceive, after the notification has been posted.
        wl.release();
    }
}
