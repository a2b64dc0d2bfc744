/*
 * Runs as a WorkManager job that fetches the update config JSON over HTTP and hands the text to
 * AppUpdaterUtils.processUpdate. startWork first stores the current time under
 * KEY_CONFIG_WORKER_RUN_TIME, then returns a future that stays pending until the OkHttp callback
 * completes it. A transport error, a non-2xx status or a failed body read each set failure,
 * reschedule this worker after CONFIG_RECHECK_ON_ERROR_INTERVAL and call
 * handleConfigurationDownloadError. A fully read body sets success, clears the cloud-unavailable
 * flags, stamps the download time and then processes the body.
 */
package com.jaltatia.vantage.avenger.app_updater;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the json config file and triggers a call to
 * {@link com.jaltatia.vantage.avenger.app_updater.AppUpdaterUtils#processUpdate(Context, String)} to verify if Config
 * update should be performed.
 */
public class AppUpdaterWorker extends ListenableWorker {
    private static final String TAG = AppUpdaterWorker.class.getSimpleName();

    public AppUpdaterWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Log.d(TAG, "AppUpdaterWorker startWork() is called");

        MultiPreferences mp = new MultiPreferences("COMMON_PREF", getApplicationContext());
        Date date = new Date();
        // Milliseconds since the epoch, stored before the request is sent, so the run time is
        // recorded whether or not the download later succeeds.
        long keyConfigWorkerRunTime = date.getTime();
        Log.d(TAG,"Setting KEY_CONFIG_WORKER_RUN_TIME to" +  keyConfigWorkerRunTime);
        mp.setLong(Config.KEY_CONFIG_WORKER_RUN_TIME, keyConfigWorkerRunTime);

        // attachCompleter runs once when the future is created; the worker's Result is known only
        // when a callback calls completer.set, so every path through the callback below must
        // complete it.
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {            
            @Nullable
            @Override
            public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<Result> completer) throws Exception {
                final OkHttpClient client = new OkHttpClient();
                Log.i(TAG, "About to download json file configuration from URL " + Config.JSON_FILE_URL);
                Request request = new Request.Builder()
                        .url(Config.JSON_FILE_URL)
                        .build();

                // OkHttp calls exactly one of these methods on its own background thread once the
                // enqueued call ends.
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        completer.set(Result.failure());
                        Log.e(TAG, "onFailure");
                        call.cancel();

                        Log.e(TAG, "onFailure: failed to get app constrain configuration, exception: " + e);
                        // retry after CONFIG_RECHECK_ON_ERROR_INTERVAL seconds
                        Log.e(TAG, "Init the job again in " + Config.CONFIG_RECHECK_ON_ERROR_INTERVAL +" seconds from now");

                        // With CONFIG_RECHECK_ON_ERROR_INTERVAL at 3600 seconds, the next attempt
                        // is scheduled an hour after this failure.
                        AppUpdaterUtils.initializeAppUpdaterWorker(getApplicationContext(), Config.CONFIG_RECHECK_ON_ERROR_INTERVAL);
                        AppUpdaterUtils.handleConfigurationDownloadError(getApplicationContext());

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, "response.code()=" + response.code());
                        // isSuccessful is true only for codes 200 to 299; a 404 or 500, for
                        // example, takes this branch even though the request itself completed.
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "onResponse: error code : " + response.code());
                            // The body is not read on this path, so closing the response here
                            // releases its connection.
                            response.close();
                            completer.set(Result.failure());
                            // retry after CONFIG_RECHECK_ON_ERROR_INTERVAL seconds
                            AppUpdaterUtils.initializeAppUpdaterWorker(getApplicationContext(), Config.CONFIG_RECHECK_ON_ERROR_INTERVAL);
                            AppUpdaterUtils.handleConfigurationDownloadError(getApplicationContext());
                        } else {
                            // string() reads the whole body into memory and can be consumed only
                            // once. A connection lost while reading it is handled as a failure.
                            String body;
                            try {
                                body = response.body().string();
                            } catch (IOException e) {
                                // Reuses the transport-failure path so a broken read gets the same
                                // failure result, retry and error handling.
                                onFailure(call, e);
                                return;
                            }
                            // The result becomes success once the body is read. Processing it
                            // afterwards does not change it.
                            completer.set(Result.success());
                            Log.i(TAG, "onResponse, successfully get app constrain configuration");
                            Log.i(TAG, "Response is " + body);


                            // Upon getting config file successfully, we reset some values.
                            MultiPreferences mp = new MultiPreferences("COMMON_PREF", getApplicationContext());
                            // A successful download shows the cloud service was reachable, so the
                            // unavailable flag and its user-notified flag are cleared together.
                            mp.setBoolean("KEY_CONSTRAINTS_JALTATIA_CLOUD_SERVICE_NOT_AVAILABLE", false);
                            // Wall-clock time of this successful download, kept apart from
                            // KEY_CONFIG_WORKER_RUN_TIME, which is written on every run.
                            long lastDownloadTimestamp = (new Date()).getTime();
                            mp.setLong("LAST_CONFIG_DOWNLOAD_TIMESTAMP_KEY", lastDownloadTimestamp);
                            mp.setBoolean(Config.KEY_USER_NOTIFIED_ON_JALTATIA_CLOUD_SERVICE_NOT_AVAILABLE, false);

                            AppUpdaterUtils.processUpdate(getApplicationContext(), body);                        
                        }
                    }};                
                
                
                Log.d(TAG, "Calling to get json config");
                // enqueue returns at once; the request runs on OkHttp's dispatcher thread and
                // reports through the callback above.
                client.newCall(request).enqueue(callback);
                // CallbackToFutureAdapter uses this returned object only as a debug label for the
                // future.
                return callback;
            }
        });

    }
    
}
