package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.common.util.ResUtils;
import com.rentevio.remote.BaseFragment;
import com.rentevio.remote.FindServerActivity;
import com.rentevio.skyworthled.teacher.R;
import com.rentevio.smartclass.teacher.helper.MicroCourseInstaller;

public class DefaultFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Applied on the UI thread. Packages whose name starts with "com.rentevio.meeting." never
        // show the entry. Otherwise it shows while the app is installed or bundled to install,
        // checked again on each call.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                microCourseView.setVisibility(
                        microCourseView.getContext().getApplicationContext().getPackageName().startsWith("com.rentevio.meeting.")
                                ? View.GONE
                                : (MicroCourseInstaller.isInstalled() || MicroCourseInstaller.isBundledApkPresent() ? View.VISIBLE : View.GONE));
            }
        });
    }

    /**
     * Set in onCreateView; onResume reads it, so it relies on the view having been created first.
     */
    private View microCourseView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default, container, false);
        View findServerView = view.findViewById(R.id.findServer);
        findServerView.setActivated(true);
        findServerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FindServerActivity.class);
                startActivity(intent);
            }
        });
        microCourseView = view.findViewById(R.id.microCourse);
        microCourseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's context is cast to Activity, so this view must sit in an
                // Activity-backed context.
                launchOrInstall((Activity) v.getContext());
            }
        });

        // A positive id means the named resource exists in this build; otherwise the layout's own
        // text and image stay.
        int copyrightRes = ResUtils.getIdentifier(getContext(), "copyright_skyworthled", "string");
        if (copyrightRes > 0) {
            ((TextView) view.findViewById(R.id.copyright)).setText(copyrightRes);
        }
        int posterRes = ResUtils.getIdentifier(getContext(), "bg_poster_skyworth", "mipmap");
        if (posterRes > 0) {
            ((ImageView) view.findViewById(R.id.poster)).setImageResource(posterRes);
        }
        return view;
    }

    private void launchOrInstall(Activity activity) {
        // Installed takes priority over bundled: when both hold, the app is launched, not
        // reinstalled.
        if (MicroCourseInstaller.isInstalled()) {
            MicroCourseInstaller.launchMicroCourse(activity);
        } else if (MicroCourseInstaller.isBundledApkPresent()) {
            installWithPermissionCheck(activity);
        }
    }

    private void installWithPermissionCheck(Context context) {
        // installing needs the WRITE_EXTERNAL_STORAGE permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Without the permission only a short toast appears; no request is made, so the user
            // must grant it elsewhere and click again.
            Toast.makeText(context, R.string.toast_write_permission_denied, Toast.LENGTH_SHORT).show();
            return;
        }
        MicroCourseInstaller.installIfNeeded();
    }
}
