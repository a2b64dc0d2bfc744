package com.jaltatia.vantage.avenger.location_detector;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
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
import okhttp3.ResponseBody;

/**
 * This class represents a background work called by
 * {@link androidx.work.WorkManager} to fetch the device location
 */
public class LocationDetectorWorker extends ListenableWorker {

    private static final String TAG = LocationDetectorWorker.class.getSimpleName();

    public LocationDetectorWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Start an async calls to get the location of the device that will handle
     * the business logic of handling the response information from the server
     * @return future completed with the work result
     */
    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Log.d(TAG, "LocationDetectorWorker startWork() is called");
        MultiPreferences sharedPreferences = new MultiPreferences("COMMON_PREF", getApplicationContext());
        long currentTime = new Date().getTime();
        Log.d(TAG, "Setting LOCATION_CONFIG_WORKER_RUN_TIME_KEY to" + currentTime);
        // Written before the request, so isLastCountryLocationConfigTimeValid sees the worker as
        // run even if the request fails.
        sharedPreferences.setLong("LOCATION_CONFIG_WORKER_RUN_TIME_KEY", currentTime);

        // OkHttp calls back on its own thread. The future stays pending until one of the callbacks
        // sets the completer.
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {

            @Override
            public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<Result> completer) throws Exception {
                OkHttpClient client = new OkHttpClient();

                String url = Config.LOCATION_SERVICE_URL;
                Log.i(TAG, "About to get location json information for current device from URL " + url);
                Request request = new Request.Builder()
                        .url(url).build();

                Callback callback = new Callback () {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Failure is final: WorkManager does not retry it, so another fetch needs
                        // a new enqueue.
                        completer.set(Result.failure());
                        Log.e(TAG, "onFailure");
                        call.cancel();
                        Log.e(TAG, "onFailure: failed to get location configuration, exception: " + e);
                        LocationDetectorUtils.handleConfigurationDownloadError(getApplicationContext());
                    }

                    /**
                     * Successfully handled location server configuration download. Now we want to:
                     * 1. Parse the downloaded information
                     * 2. Run the business logic of what shall happen next
                     * @param call The Call object
                     * @param response The Response
                     * @throws IOException
                     */
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, "response.code()=" + response.code()); // should be "200" on success
                        // A non-2xx status is handled the same way as a network failure.
                        if (!response.isSuccessful()) { // make sure the server returned a successful HTTP response.
                            Log.e(TAG, "onResponse: error code : " + response.code());
                            response.close();
                            completer.set(Result.failure());
                            LocationDetectorUtils.handleConfigurationDownloadError(getApplicationContext());
                        } else {
                            ResponseBody body = response.body();
                            // string() reads the whole body and closes it. A connection lost while
                            // reading it is handled as a failure.
                            final String responseData;
                            try {
                                responseData = body.string();
                            } catch (IOException e) {
                                onFailure(call, e);
                                return;
                            }
                            // Success is reported once the body is read. A bad body is handled
                            // through processUpdate instead.
                            completer.set(Result.success());
                            Log.i(TAG, "onResponse, successfully get location information configuration");
                            Log.i(TAG, "Response is " + responseData);
                            MultiPreferences preferences = new MultiPreferences("COMMON_PREF", getApplicationContext());
                            // Cleared before processUpdate, which can set it again for an
                            // unsupported country or an unparsable body.
                            preferences.setBoolean("KEY_CONSTRAINTS_LOCATION_SERVICE_NOT_AVAILABLE", false);
                            LocationDetectorUtils.processUpdate(getApplicationContext(), responseData);
                        }
                    }
                };

                Log.d(TAG, "Calling to get json config");
                client.newCall(request).enqueue(callback);
                // The returned object only labels the future in debug output.
                return callback;
            }
        });
    }
}
