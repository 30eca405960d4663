/*
 * Reports whether a command can be started by launching it and destroying the process at once; the
 * exit status is never read.
 */
package com.miveza.android014.util;

import java.io.IOException;

public class ProcessUtility {
    // コマンドが実行可能か確認する
    public static boolean testCommand(String command){
        boolean isExists = false;
        try {
            Runtime runtime = Runtime.getRuntime();
            // 起動できれば成功となる
            Process p = runtime.exec(command);
            p.destroy();
            isExists = true;
        }
        catch (IOException e) {
            isExists = false;
        }
        return isExists;
    }
}
