package com.torromex.sound;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Запуск задач в фоновом потоке
 */
public class PlayTask {

    /**
     * A cached pool starts a thread when none is idle and reuses idle ones, so tasks never wait
     * behind each other.
     */
    private static final ExecutorService CACHED_POOL = Executors.newCachedThreadPool();

    /**
     * Выполняет переданную задачу в другом потоке<br/>
     * при ошибке пишет её текст в лог через Log.e
     *
     * @param task задача для потока
     */
    public static void runInBackground(Runnable task) {
        try {
            CACHED_POOL.execute(task);
        } catch (Throwable e) {
            Log.e("runInBackground - %s", e.getMessage());
        }
    }

}
