/*
 * Receives the alarm broadcasts set up by NotificationUtility and turns each one into a status-bar
 * notification that opens MainActivity, plus a long toast of the message. TITLE, MESSAGE and
 * REQUEST_CODE are copied from the broadcast into the activity intent.
 */
package com.miveza.android014.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.miveza.android014.MainActivity;
import com.miveza.android014.R;

/**
 * ローカル通知処理
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    /**
     * ブロードキャストの受信処理
     * @param context       コンテキスト
     * @param intent        インテント
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // 通知タイトルを取得
        String title = intent.getStringExtra("TITLE");
        // 通知メッセージを取得
        String message = intent.getStringExtra("MESSAGE");
        // 要求コードを取得
        int requestCode = intent.getIntExtra("REQUEST_CODE", 0);

        // intent ／ pendingIntent
        Intent intent2 = new Intent(context, MainActivity.class);
        intent2.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent2.putExtra("TITLE", title);
        intent2.putExtra("MESSAGE", message);
        intent2.putExtra("REQUEST_CODE", requestCode);
        // The request code is used both as the PendingIntent request code and as the notification
        // id. Each code therefore keeps its own tap intent and notification slot, and a later
        // alarm with the same code replaces the earlier one. A missing code defaults to 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                intent2,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // ステータスバーに通知するためのオプション情報
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id));
        builder.setContentIntent(pendingIntent);    // 通知タップ時に飛ぶIntentの指定
        builder.setSmallIcon(R.drawable.ic_notify); // ステータスバーに表示されるアイコンマークの指定
        builder.setContentTitle(title);             // 通知領域のタイトルの指定
        builder.setContentText(message);            // 通知領域のメッセージの指定
        // DEFAULT_ALL applies the default sound, vibration and lights.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setAutoCancel(true);                // 通知をタップ時に削除するか否かの指定
        builder.setWhen(System.currentTimeMillis());// 通知が生成された時刻を指定
        // 通知の構築
        NotificationManagerCompat.from(context).notify(requestCode, builder.build()); // 通知の構築
        // 画面処理中 toast
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
