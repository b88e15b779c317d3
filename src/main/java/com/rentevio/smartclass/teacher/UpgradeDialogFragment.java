/*
 * Runs as a fragment without a view: show() adds it by tag, and checkUpgrade fetches the list with
 * OkHttp on a background thread unless the setting is empty or upgrades are disabled. The reply
 * must be a JSON array; the first entry whose appId matches this app's id is read, and only a
 * versionCode above 275 leads to an OK/Cancel dialog, shown on the UI thread. OK opens the entry's
 * url through a browsable view intent, with FileUtils.openFile as the fallback.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import com.rentevio.remote.AppState;
import com.rentevio.remote.BaseFragment;
import com.rentevio.skyworthled.teacher.R;
import com.rentevio.smartclass.teacher.helper.ApiClient;
import com.rentevio.smartclass.teacher.helper.FileUtils;

/**
 * Checks for a newer build each time onActivityCreated runs, at the list the "upgrade_url" setting
 * names. When onPositiveButtonClicked receives request code 101, it opens apkUri.
 */
public class UpgradeDialogFragment extends BaseFragment implements com.avast.android.dialogs.iface.IPositiveButtonDialogListener {
    private Uri apkUri;

    /**
     * Fields read from the single matching JSON entry.
     */
    private static class UpgradeInfo {
        String versionName;
        int versionCode;
        String url;
    }

    private void openUri(Context context, Uri uri) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(uri);
        try {
            // If no activity can view the URI, startActivity throws and FileUtils.openFile is
            // tried instead.
            startActivity(intent);
        } catch (Exception e) {
            FileUtils.openFile(context, uri);
        }
    }

    public static void show(FragmentActivity activity) {
        String tag = UpgradeDialogFragment.class.getName();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment old = fm.findFragmentByTag(tag);
        // A previous instance is removed in the same transaction, so at most one is attached and
        // each call starts a fresh check.
        if (old != null) {
            ft.remove(old);
        }
        ft.add(new UpgradeDialogFragment(), tag);
        ft.commit();
    }

    private void showUpgradeDialog(UpgradeInfo upgradeInfo) {
        Activity activity = getActivity();
        if (activity != null) {
            // apkUri is set only here, and onPositiveButtonClicked reads it afterwards.
            apkUri = Uri.parse(upgradeInfo.url);
            String title = String.format(activity.getString(R.string.upgrade_message), String.valueOf(upgradeInfo.versionName));
            com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder builder = com.avast.android.dialogs.fragment.SimpleDialogFragment.createBuilder(activity, getFragmentManager());
            builder.setMessage(title).setPositiveButtonText(android.R.string.ok).setNegativeButtonText(android.R.string.cancel);
            // 101 is the request code that onPositiveButtonClicked checks for.
            builder.setTargetFragment(this, 101).show();
        }
    }

    /**
     * 检查更新
     */
    private void checkUpgrade() {
        String upgradeUrl = AppState.getPreferences().getString("upgrade_url", "");
        if (!TextUtils.isEmpty(upgradeUrl) && !App.isUpgradeDisabled()) {
            Request request = new Request.Builder().url(upgradeUrl).build();
            // The call is enqueued off the main thread; a failed request is ignored, so no dialog
            // appears.
            ApiClient.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String content;
                        try {
                            content = body.string();
                            Log.d("Upgrade info", content);
                            // A body that is not a JSON array, or an entry missing appId,
                            // versionName, versionCode or url, throws and is swallowed below, so
                            // no dialog appears.
                            JSONArray array = new JSONArray(content);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jo = array.getJSONObject(i);
                                // Example: with an entry for another appId followed by this app's
                                // entry at versionCode 280, the loop skips the first and shows the
                                // dialog; at versionCode 275 it stops with none. The break means
                                // later entries for this app are never read.
                                if ("com.rentevio.skyworthled.teacher".equals(jo.getString("appId"))) {
                                    final UpgradeInfo info = new UpgradeInfo();
                                    info.versionName = jo.getString("versionName");
                                    info.versionCode = jo.getInt("versionCode");
                                    info.url = jo.getString("url");
                                    if (info.versionCode > 275) {
                                        // onResponse runs on an OkHttp worker thread, so the
                                        // dialog is shown from the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showUpgradeDialog(info);
                                            }
                                        });
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == 101) {
            // getContext() serves only the FileUtils fallback; the view intent itself is started
            // from this fragment.
            openUri(getContext(), apkUri);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkUpgrade();
    }
}
