/*
 * Turns an incoming Firebase Cloud Messaging notification into a status-bar notification that
 * opens MainActivity, plus a long toast of its body. initialize must be called with a Context, and
 * FCMManager.getHandler must return a handler, before anything is shown. Otherwise the title and
 * body are still stored but the method returns early. The TITLE, MESSAGE and REQUEST_CODE extras
 * match those LocalNotificationReceiver puts, so MainActivity gets the same intent shape from both
 * paths.
 */
package com.miveza.android014.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miveza.android014.MainActivity;
import com.miveza.android014.R;

public class FCMReceiver extends FirebaseMessagingService {

    // コンテキスト
    private static Context mContext;
    // 通知データ
    private static String mTitle = "";
    private static String mBody = "";
    // 初期化
    public static void initialize(Context context) {
        mContext = context;
    }

    @Override
    public void onMessageReceived(RemoteMessage message){
        // 通知データ
        RemoteMessage.Notification notification = message.getNotification();
        // Data-only messages carry no notification payload and are ignored here.
        if (null == notification) {
            return;
        }

        // 通知データを更新
        mTitle = notification.getTitle();
        mBody = notification.getBody();
        if (null == mContext) {
            return;
        } else if (null == FCMManager.getHandler()) {
            return;
        }

        // intent ／ pendingIntent
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("TITLE", mTitle);
        intent.putExtra("MESSAGE", mBody);
        intent.putExtra("REQUEST_CODE", 0);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, and the notify id is also 0, so each new message replaces the previous
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // ステータスバーに通知するためのオプション情報
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mContext.getResources().getString(R.string.default_notification_channel_id));
        builder.setContentIntent(pendingIntent);    // 通知タップ時に飛ぶIntentの指定
        builder.setSmallIcon(R.drawable.ic_notify); // ステータスバーに表示されるアイコンマークの指定
        builder.setContentTitle(mTitle);            // 通知領域のタイトルの指定
        builder.setContentText(mBody);              // 通知領域のメッセージの指定
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);                // 通知をタップ時に削除するか否かの指定
        builder.setWhen(System.currentTimeMillis());// 通知が生成された時刻を指定
        // 通知の構築
        NotificationManagerCompat.from(mContext).notify(0, builder.build()); // 通知の構築

        // toast表示
        final String body = mBody;
        // The body is copied to a final local because the runnable runs later, when mBody may
        // already hold a newer message; posting moves the toast onto the handler's thread instead
        // of the messaging callback thread.
        FCMManager.getHandler().post(new Runnable() {
            @Override public void run() {
                Toast.makeText(mContext, body, Toast.LENGTH_LONG).show();
            }
        });
    }

}
