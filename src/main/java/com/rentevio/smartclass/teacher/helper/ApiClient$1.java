package com.rentevio.smartclass.teacher.helper;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class ApiClient$1 implements Callback {

    ApiClient.ApiCallback callback;
    ApiClient client;

    @Override
    public void onFailure(final Call call, IOException e) {
        e.printStackTrace();
        client.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(call, null);
                }
            }
        });
    }

    @Override
    public void onResponse(final Call call, Response response) {
        ResponseBody rb = response.e();
        final String body;
        if (rb != null) {
            body = rb.d();
        } else {
            body = "";
        }
        Log.i("response", body);

        client.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(call, body);
                }
            }
        });
    }
}
