/*
 * Schedules, repeats and cancels local notifications through AlarmManager, each delivered as a
 * broadcast to LocalNotificationReceiver. Each alarm is identified by a request code from 0 to
 * MaxRequestCode inclusive, which gives 33 slots. Registering again with the same code replaces
 * that slot's alarm and extras. unregistAllLocalNotification clears every slot by walking the same
 * range.
 */
package com.miveza.android014.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * local notification
 */

public class NotificationUtility {
    // 要求コード最大値
    public static final int MaxRequestCode = 32;
    /**
     * ローカル通知登録
     *
     * @param context           コンテキスト
     * @param title             通知タイトル
     * @param message           通知メッセージ
     * @param requestCode       要求コード
     * @param calendarSecond    通知までの時間(秒)
     */
    public static void registLocalNotification(Context context, String title, String message, int requestCode, int calendarSecond) {
        // 範囲チェック
        if (requestCode < 0 || requestCode > MaxRequestCode) {
            throw new IllegalArgumentException("requestCodeが範囲外です");
        }
        // Intentの生成
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        // Extraにメッセージを登録
        intent.putExtra("TITLE", title);
        intent.putExtra("MESSAGE", message);
        intent.putExtra("REQUEST_CODE", requestCode);

        // PendingIntent作成
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 現在時刻を取得
        Calendar calendar = Calendar.getInstance();
        // アラーム登録
        calendar.add(Calendar.SECOND, calendarSecond);
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * ローカル通知登録 リピート
     *
     * @param context           コンテキスト
     * @param title             通知タイトル
     * @param message           通知メッセージ
     * @param requestCode       要求コード
     * @param calendarSecond    通知までの時間(秒)
     * @param intervalSecond    リピート間隔(秒)
     */
    public static void registLocalNotificationRepeat(Context context, String title, String message, int requestCode, int calendarSecond, int intervalSecond) {
        // 範囲チェック
        if (requestCode < 0 || requestCode > MaxRequestCode) {
            throw new IllegalArgumentException("requestCodeが範囲外です");
        }
        // Intentの生成
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        // Extraにメッセージを登録
        intent.putExtra("TITLE", title);
        intent.putExtra("MESSAGE", message);
        intent.putExtra("REQUEST_CODE", requestCode);
        // PendingIntent作成
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 現在時刻を取得
        Calendar calendar = Calendar.getInstance();
        // アラーム登録
        calendar.add(Calendar.SECOND, calendarSecond);
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalSecond * 1000L, pendingIntent);
    }

    /**
     * ローカル通知登録解除
     *
     * @param context           コンテキスト
     * @param requestCode       要求コード
     */
    public static void unregistLocalNotification(Context context, int requestCode) {
        // 既存のPending Intentを解除
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        // A bare intent with the same code finds the registered PendingIntent, because extras are
        // not part of the match; this method does not check the range.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        pendingIntent.cancel();
        // 既存のPending IntentをAlarmManagerから削除する
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * ローカル通知登録解除
     *
     * @param context           コンテキスト
     */
    public static void unregistAllLocalNotification(Context context) {
        // 全要求コード解除
        for (int i = 0; i <= MaxRequestCode; i++) {
            unregistLocalNotification(context, i);
        }
    }

}
