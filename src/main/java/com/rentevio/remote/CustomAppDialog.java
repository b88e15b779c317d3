/*
 * Shows the remote controller's app list in a dialog. When an app is tapped, it sends a
 * MsgShowCustomApp carrying that app's path and name through the controller, then closes. The list
 * is read once, when the dialog is built, and it is empty without a bound controller. create
 * returns a builder tied to this class, whose self methods keep chained builder calls typed as
 * that builder.
 */
package com.rentevio.remote;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.ik.msg.MsgCustomApps;
import com.rentevio.ik.msg.MsgShowCustomApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomAppDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment {

    public static CustomAppDialogBuilder create(Context context, FragmentManager fragmentManager) {
        return new CustomAppDialogBuilder(context, fragmentManager, CustomAppDialog.class);
    }

    @Override
    protected com.avast.android.dialogs.core.BaseDialogFragment.Builder build(com.avast.android.dialogs.core.BaseDialogFragment.Builder builder) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View content = inflater.inflate(R.layout.rentevio__dialog_custom_apps, null);
        builder.setView(content);
        final TextView textView = (TextView) content.findViewById(R.id.title);
        textView.setText(R.string.rentevio__switch_app);
        // The controller is captured here and reused by the click listener, so taps go to
        // whichever controller was bound when the dialog was built.
        final RemoteController remote = AppState.getRemoteService();
        final MsgCustomApps.AppInfo[] appInfos = remote == null ? null : remote.getAppList();
        final AppListAdapter adapter = new AppListAdapter(inflater, appInfos);
        final ListView listView = (ListView) content.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sending and dismissing both happen only when a controller was captured.
                if (position != ListView.INVALID_POSITION) {
                    final MsgCustomApps.AppInfo appInfo = adapter.getAppInfo(position);
                    if (remote != null) {
                        MsgShowCustomApp msg = new MsgShowCustomApp();
                        msg.path = appInfo.path;
                        msg.name = appInfo.name;
                        remote.send(null, msg);
                        CustomAppDialog.this.dismiss();
                    }
                }
            }
        });
        return builder;
    }

    private static class AppListAdapter extends BaseAdapter {

        private List<MsgCustomApps.AppInfo> apps;
        private LayoutInflater inflater;

        /**
         * Copies the array into a list, so a null array becomes an empty list and getCount returns
         * 0.
         */
        AppListAdapter(LayoutInflater inflater, MsgCustomApps.AppInfo[] apps) {
            this.inflater = inflater;
            this.apps = new ArrayList<>(4);
            if (apps != null) this.apps.addAll(Arrays.asList(apps));
        }

        public MsgCustomApps.AppInfo getAppInfo(int position) {
            return apps.get(position);
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return getAppInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; the shown code never changes the list after construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when none is offered for reuse. Its text view is stored as
            // the tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rentevio__list_item_text1, null);
                convertView.setTag(convertView.findViewById(R.id.text));
            }
            final MsgCustomApps.AppInfo appInfo = getAppInfo(position);
            TextView textView = (TextView) convertView.getTag();
            textView.setText(appInfo.name);
            return convertView;
        }
    }

    public static class CustomAppDialogBuilder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {

        /**
         * Private, so instances come only from create, which passes CustomAppDialog as the dialog
         * class to instantiate.
         */
        private CustomAppDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends com.avast.android.dialogs.fragment.SimpleDialogFragment> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        /**
         * Both library hooks return this builder, so chained calls made through the base builder
         * types keep returning it.
         */
        @Override
        protected com.avast.android.dialogs.core.BaseDialogBuilder baseSelf() {
            return self();
        }

        @Override
        protected com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder simpleSelf() {
            return self();
        }

        protected CustomAppDialogBuilder self() {
            return this;
        }
    }
}
