/*
 * Runs one HTTP GET or POST on a background thread and keeps the body, status code and headers for
 * the caller to poll. connectByGet or connectByPost first closes any running request, then resets
 * the result fields and starts a thread that executes run. The caller waits until isBusy is false,
 * then reads getResponse, getStatusCode and getResponseHeader. close sets the cancel flag and
 * waits for the thread. Cancellation is only checked between reads, so a blocked read delays it.
 */
package com.miveza.android014.util;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpConnector implements Runnable {

    // 読み取りバッファサイズ
    private static final int ReadResponseBufferSize = 131072;

    // 状態フラグ
    private volatile boolean m_cancel;        // スレッド終了フラグ
    private volatile boolean m_accessing;     // アクセス中
    private boolean m_error;         // エラー発生
    /**
     * Starts at HTTP_OK for each request, so it reads 200 while busy; set to -1 on cancellation or
     * when no response code could be read.
     */
    private int m_statusCode;        // ステータスコード
    // 通信パラメータ
    private String m_url;            // 送信先URL
    private HashMap<String, String> m_header;   // 送信リクエストヘッダー
    private String m_postUrlEncode;  // 送信データUrlEncode済み
    /**
     * Replaced by a new, longer array after each read instead of being grown in place.
     */
    private byte[] m_resData;        // 受信データ
    private Map<String, List<String>> m_resHeader;  // 受信ヘッダ情報
    // メンバ変数
    private Thread m_thread;         // スレッド
    private RequestMethod m_reqMethod;


    public HttpConnector() {}

    /**
     * Calling close first matters: it waits for any earlier worker, so that worker cannot
     * overwrite the fields reset below.
     */
    public boolean connectByGet(String url, HashMap<String, String> header) {
        // 前回のアクセスをクローズ
        close();

        // スレッドを生成
        m_thread = new Thread(this);
        // 通信パラメータを設定
        m_reqMethod = RequestMethod.Get;
        m_postUrlEncode = null;
        m_url = url;
        m_header = header;
        // 受信データクリア
        m_resData = new byte[0];
        // 各種フラグをクリア
        m_cancel = false;
        m_accessing = true;
        m_error = false;
        m_statusCode = HttpURLConnection.HTTP_OK;
        m_resHeader = null;

        // アクセススレッド起動
        m_thread.start();

        // 常にtrueを返す
        return true;
    }

    public boolean connectByPost(String url, String urlEncodePostData, HashMap<String, String> header) {
        // 前回のアクセスをクローズ
        close();

        // スレッドを生成
        m_thread = new Thread(this);
        // 通信パラメータを設定
        m_reqMethod = RequestMethod.Post;
        m_postUrlEncode = urlEncodePostData;
        m_url = url;
        m_header = header;
        // 受信データクリア
        m_resData = new byte[0];
        // 各種フラグをクリア
        m_cancel = false;
        m_accessing = true;
        m_error = false;
        m_statusCode = HttpURLConnection.HTTP_OK;
        m_resHeader = null;

        // アクセススレッド起動
        m_thread.start();

        // 常にtrueを返す
        return true;
    }

    /**
     * The loop retries join after an interrupt, so close returns only once the worker has exited;
     * the interrupt is swallowed.
     */
    public void close() {

        // スレッドを強制終了
        if (m_thread != null && m_thread.isAlive()) {
            while (true) {
                try {
                    m_cancel = true;
                    m_thread.join();
                    break;
                }
                catch (InterruptedException e) {
                    // スレッド終了待ち例外は無視
                }
            }
        }
    }

    /**
     * Returns 0 while busy or after an error, because getResponse returns an empty array then.
     */
    public int getResponseSize() {

        // 受信サイズに変換して返す
        return getResponse().length;
    }

    /**
     * Outside those cases it returns the same array the worker filled, not a copy.
     */
    public byte[] getResponse() {

        // 通信中・エラー発生では空の結果を返す
        if (isBusy() || isError()) {
            return new byte[0];
        }

        // 受信データをそのまま返す
        return m_resData;
    }

    /**
     * For example, a header received twice with values a and b gives "a, b"; an absent header or
     * no headers yet gives an empty string.
     */
    public String getResponseHeader(String headerField) {
        // 複数のレスポンスヘッダがある場合はカンマ区切りで連結する
        // 受信ヘッダーを返す
        String retHeader = "";
        if (null != m_resHeader && m_resHeader.containsKey(headerField)) {
            List<String> list =  m_resHeader.get(headerField);
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    retHeader += ", ";
                }
                retHeader += list.get(i);
            }
        }
        return retHeader;
    }

    public boolean isBusy() {

        // 通信中フラグを返す
        return m_accessing;
    }

    public boolean isError() {

        // エラーフラグを返す
        return m_error;
    }

    public int getStatusCode() {

        // ステータスコードを返す
        return m_statusCode;
    }


    // 通信スレッド
    @Override
    public void run() {

        // 通信クラス
        HttpURLConnection con = null;
        try {
            // URLを構築
            URL urlObj = new URL(m_url);

            // コネクションをオープン
            // Firebase Performance Monitoring
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
            if (RequestMethod.Get == m_reqMethod) {
                //GETの場合
                con.setRequestMethod("GET");
            } else if (RequestMethod.Post == m_reqMethod) {
                //POSTの場合
                con.setRequestMethod("POST");
            }
            // キャッシュ禁止
            con.setUseCaches(false);
            // リダイレクトを自動でするかどうか
            con.setInstanceFollowRedirects(false);

            // リクエストヘッダーを設定
            for (String key : m_header.keySet()) {
                con.setRequestProperty(key, m_header.get(key));
            }

            // A POST with a null or empty body falls through to connect and sends no body.
            if (RequestMethod.Post == m_reqMethod && m_postUrlEncode != null && !m_postUrlEncode.isEmpty()) {
                // HTTP送信データを設定
                con.setDoOutput(true);
                OutputStream os = con.getOutputStream();
                // sendDataをバイト配列にして出力
                os.write(m_postUrlEncode.getBytes());
                os.flush();
                os.close();
            } else {
                // GETによる受信処理ならボディデータなしで接続する
                con.connect();
            }

            // バッファ作成
            InputStream in = con.getInputStream();

            // データを読み込む
            byte[] buff = new byte[ReadResponseBufferSize];
            // 受信データをクリアする
            m_resData = new byte[0];
            while (true) {
                // キャンセルされたら終了
                if (m_cancel) {
                    break;
                }
                // 読込む
                int size = in.read(buff);
                if (size <= 0) {
                    // 0 or 負の数で読み取り完了
                    break;
                }
                // 受信データを連結する
                byte[] conData = new byte[m_resData.length + size];
                System.arraycopy(m_resData, 0, conData, 0, m_resData.length);
                System.arraycopy(buff, 0, conData, m_resData.length, size);
                m_resData = conData;
            }
            // The status code and headers are taken only after the body has been read to the end.
            if (!m_cancel) {
                m_statusCode = con.getResponseCode();
                m_resHeader = con.getHeaderFields();
            } else {
                // キャンセルした場合、受信データをクリアする
                m_resData = new byte[0];
                m_statusCode = -1;
                m_error = true;
                m_resHeader = null;
            }
        } catch (FileNotFoundException e) {
            // HttpURLConnection raises FileNotFoundException from getInputStream for responses
            // such as 404; the code already received is kept, with no body or headers.
            try {
                // エラー応答時はステータスコードのみ取得する
                m_statusCode = con.getResponseCode();
            } catch (IOException e1) {
                m_statusCode = -1;
            }
            m_error = true;
        } catch (IOException e) {
            m_statusCode = -1;
            m_error = true;
        } finally {
            // 接続を切断
            if (con != null) {
                con.disconnect();
            }
            // アクセス終了
            // m_accessing is cleared last, after every result field is written, so a caller
            // that sees isBusy false reads final values.
            m_accessing = false;
        }
    }

}
