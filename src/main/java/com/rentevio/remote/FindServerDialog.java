/*
 * Shows a dialog listing control servers reachable on AppState.CONTROL_PORT and turns the user's
 * choice into a connect request. A BroadcastScanner supplies found servers, and a QR scan or the
 * stored last server can also supply an address. Every such result goes through ServerHandler,
 * which processes messages on the thread that built the dialog and takes only one connect request.
 * That request saves the address as last_server and passes it to the remote service as server name
 * or label. It also dismisses the dialog and touches a per-address file under the cache directory,
 * whose modification time later orders the list. build() must run before onShow, onResume or any
 * scan result, since it creates the handler and adapter they use.
 */
package com.rentevio.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONArray;
import org.json.JSONObject;

import com.rentevio.common.util.FileUtils;
import com.rentevio.ik.frame.BroadcastScanner;
import com.rentevio.ik.frame.ListScanner;
import com.rentevio.ik.frame.ServerScanner;

public class FindServerDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment implements ServerScanner.ScanListener {
    /**
     * Created in build() together with adapter. Once a connect request is taken, its busy flag
     * stops new discovery and makes onResume dismiss the dialog.
     */
    private ServerHandler handler;
    private ServerAdapter adapter;
    /**
     * The running broadcast scan, or null. Both places that stop it also clear its listener, so
     * results arriving afterwards no longer reach this dialog.
     */
    private ServerScanner discovery;

    /**
     * Resolves address as a file inside serverDir and returns it only if its canonical path stays
     * below that directory; otherwise, and on IOException, it returns null. With serverDir
     * /c/servers, "h1" gives /c/servers/h1 and is kept, while "../x" resolves to /c/x and yields
     * null. The appended separator keeps a sibling such as /c/servers2 from passing the prefix
     * test.
     */
    private static File serverFile(File serverDir, String address) {
        try {
            File file = new File(serverDir, address);
            String base = serverDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads last_server and, when it is set, probes it on a new thread. Only a server that answers
     * the probe is posted as a connect request, with manual false, so the address becomes the
     * server name.
     */
    private void connectLastServer() {
        final String lastServer = AppState.getPreferences().getString("last_server", "");
        if (!TextUtils.isEmpty(lastServer)) {
            new Thread() {
                public void run() {
                    // 先Probe一下
                    ServerScanner.ServerInfo server = ServerScanner.probeServer(lastServer, AppState.CONTROL_PORT);
                    if (server != null) {
                        Log.i("FindServerDialog", "连接最后一次使用的服务");
                        handler.postAddress(lastServer, false);
                    }
                }
            }.start();
        }
    }

    /**
     * Stops and detaches the current scan and rebuilds the list from just the ready remote
     * service, which it selects. It then starts a fresh BroadcastScanner unless a connect request
     * was already taken.
     */
    private void restartDiscovery() {
        if (discovery != null) {
            discovery.stop(false);
            discovery.setListener(null);
            discovery = null;
        }
        adapter.servers.clear();
        RemoteController remoteService = AppState.getRemoteService();
        if (remoteService != null && remoteService.isReady()) {
            ServerScanner.ServerInfo server = new ServerScanner.ServerInfo(remoteService.getServerHost(), AppState.CONTROL_PORT);
            server.setName(remoteService.getName());
            adapter.servers.add(server);
            adapter.setSelected(server);
        } else {
            // setSelected notifies the adapter itself, so only the branch that leaves the list
            // empty needs an explicit notify.
            adapter.notifyDataSetChanged();
        }
        if (!handler.busy) {
            discovery = new BroadcastScanner(AppState.CONTROL_PORT);
            discovery.setListener(this);
            discovery.start();
        }
    }

    public static Builder newBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager, FindServerDialog.class);
    }

    /**
     * Scan results that arrive while the dialog is not resumed change the list without a notify,
     * so the view is brought up to date here. A connect request handled while paused could not
     * dismiss the dialog, so the dismiss happens now.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
        if (handler.busy) {
            dismiss();
        }
    }

    @Override
    protected com.avast.android.dialogs.core.BaseDialogFragment.Builder build(com.avast.android.dialogs.core.BaseDialogFragment.Builder dialog) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.rentevio__dialog_find_server, null);
        dialog.setView(view);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.rentevio__useable_servers);

        // Handler's no-argument constructor binds it to the looper of the thread running build(),
        // so callbacks from scanner or probe threads are processed there.
        handler = new ServerHandler(this);
        adapter = new ServerAdapter(getActivity().getLayoutInflater());
        RemoteController remoteService = AppState.getRemoteService();
        if (remoteService != null && remoteService.isReady()) {
            ServerScanner.ServerInfo server = new ServerScanner.ServerInfo(remoteService.getServerHost(), AppState.CONTROL_PORT);
            server.setName(remoteService.getName());
            adapter.servers.add(server);
            adapter.setSelected(server);
        }
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != ListView.INVALID_POSITION) {
                    ServerScanner.ServerInfo server = adapter.servers.get(position);
                    // Reference comparison, so tapping the entry that is already selected sends no
                    // second request.
                    if (adapter.getSelected() != server) {
                        adapter.setSelected(server);
                        handler.postAddress(server.address, false);
                    }
                }
            }
        });

        // 刷新按钮
        View ic_refresh = view.findViewById(R.id.refresh);
        ic_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartDiscovery();
            }
        });

        // 扫码
        View ic_scan = view.findViewById(R.id.scanCode);
        ic_scan.setActivated(true);
        ic_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built for this support fragment, so the scan result comes back to this
                // fragment's onActivityResult.
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(FindServerDialog.this);
                integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                integrator.setOrientationLocked(false);
                integrator.setPrompt(FindServerDialog.this.getString(R.string.rentevio__scan_qrcode_prompt));
                integrator.initiateScan();
            }
        });

        // "auto_connect" is written by Builder.prepareArguments().
        Bundle args = getArguments();
        if (args != null) {
            boolean autoConnect = args.getBoolean("auto_connect", false);
            // Only builders that called setAutoConnect(true) trigger the stored-server probe, and
            // it runs once per build().
            if (autoConnect) {
                connectLastServer();
            }
        }

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, result);
        // parseActivityResult yields null for request codes that are not its scans, and a
        // cancelled scan has null contents; both cases are ignored.
        if (intentResult != null && intentResult.getContents() != null) {
            String contents = String.valueOf(intentResult.getContents());
            try {
                // 扫描结果是JSON对象
                JSONObject jObject = new JSONObject(contents);
                if (jObject.has("action") && "connect".equals(jObject.getString("action"))) {
                    if (jObject.has("host") && jObject.has("port")) {
                        int port = jObject.getInt("port");
                        // In this format a port mismatch is dropped without the error toast.
                        if (AppState.CONTROL_PORT == port) {
                            JSONArray addresses = jObject.getJSONArray("host");
                            String[] hosts = new String[addresses.length()];
                            for (int i = 0; i < addresses.length(); i++) {
                                hosts[i] = addresses.getString(i);
                            }
                            // Probes every listed host. The first one found is posted, and the
                            // scanner is then stopped and detached so later hits post nothing
                            // more.
                            final ListScanner scanner = new ListScanner(hosts, port);
                            scanner.setListener(new ServerScanner.ScanListener() {
                                @Override
                                public void onServerFound(ServerScanner.ServerInfo server) {
                                    handler.postAddress(server.address, true);
                                    scanner.stop(false);
                                    scanner.setListener(null);
                                }
                            });
                            scanner.start();
                        }
                    } else if (jObject.has("data")) {
                        String data = jObject.getString("data");
                        Uri uri = Uri.parse(data);
                        if (uri != null && "tcp".equals(uri.getScheme())) {
                            String host = uri.getHost();
                            int port = uri.getPort();
                            if (host != null && port == AppState.CONTROL_PORT) {
                                handler.postAddress(host, true);
                            }
                        } else {
                            // 格式错误
                            Toast.makeText(getActivity(), R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Returns after starting the scan. A missing field or a port mismatch falls
                    // through to the error toast.
                    if (jObject.has("host") && jObject.has("ctrlPort")) {
                        int port = jObject.getInt("ctrlPort");
                        if (AppState.CONTROL_PORT == port) {
                            JSONArray addresses = jObject.getJSONArray("host");
                            String[] hosts = new String[addresses.length()];
                            for (int i = 0; i < addresses.length(); i++) {
                                hosts[i] = addresses.getString(i);
                            }
                            final ListScanner scanner = new ListScanner(hosts, port);
                            scanner.setListener(new ServerScanner.ScanListener() {
                                @Override
                                public void onServerFound(ServerScanner.ServerInfo server) {
                                    handler.postAddress(server.address, true);
                                    scanner.stop(false);
                                    scanner.setListener(null);
                                }
                            });
                            scanner.start();
                            return;
                        }
                    }
                    Toast.makeText(getActivity(), R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Contents that are not a JSON object, or whose fields have the wrong type, end
                // here with the same error toast.
                e.printStackTrace();
                // 不是JSON对象
                Toast.makeText(getActivity(), R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hands the server to ServerHandler, so the list is only changed on the handler's thread.
     */
    @Override
    public void onServerFound(ServerScanner.ServerInfo server) {
        handler.postServer(server);
    }

    /**
     * ServerHandler calls dismiss() and the adapter notify only when this holds; otherwise
     * onResume catches up.
     */
    protected boolean isReadyToConnect() {
        return isResumed() && isAdded();
    }

    /**
     * Discovery is torn down on every dismiss, including the one the handler triggers after a
     * connect request.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (discovery != null) {
            discovery.stop(false);
            discovery.setListener(null);
            discovery = null;
        }
        final FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    /**
     * Starts discovery when the dialog appears, unless a connect request was already taken. The
     * refresh button goes through restartDiscovery instead.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        if (!handler.busy) {
            discovery = new BroadcastScanner(AppState.CONTROL_PORT);
            discovery.setListener(this);
            discovery.start();
        }
    }

    /**
     * Moves every list update and connect request onto one thread, using message codes: 1 connects
     * to an address, 2 reconnects the current service, and 3 adds or updates a discovered server.
     */
    private static class ServerHandler extends Handler {
        /**
         * Set by codes 1 and 2 and never cleared here, so each handler takes one connect request.
         * After that, codes 1, 2 and 3 are all ignored.
         */
        private boolean busy;

        /**
         * Held weakly, so queued messages do not keep a dismissed dialog alive; handleMessage
         * copes with it being gone.
         */
        private WeakReference<FindServerDialog> dialog;

        private ServerHandler(FindServerDialog dialog) {
            this.dialog = new WeakReference<>(dialog);
        }

        private void postServer(ServerScanner.ServerInfo server) {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = server;
            this.sendMessage(msg);
        }

        /**
         * manual travels in arg1 as 1 or 0 and chooses between setLabel and setServerName.
         */
        private void postAddress(String address, boolean manual) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = address;
            msg.arg1 = manual ? 1 : 0;
            this.sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // May be null once the dialog is collected; code 1 still stores and applies the
            // address in that case.
            final FindServerDialog dialog = this.dialog.get();
            switch (msg.what) {
                case 1:
                    if (!busy) {
                        busy = true;
                        final String address = (String) msg.obj;
                        // commit() writes the preference synchronously, so connectLastServer will
                        // find this address.
                        AppState.getPreferences().edit().putString("last_server", address).commit();
                        RemoteController remoteService = AppState.getRemoteService();
                        if (remoteService != null) {
                            // arg1默认是0, 表示serverName
                            // 不为0则表示label
                            if (msg.arg1 == 1) {
                                remoteService.setLabel(address);
                            } else {
                                remoteService.setServerName(address);
                            }
                        }
                        // If the dialog is paused, onResume dismisses it later because busy is now
                        // set.
                        if (dialog != null && dialog.isReadyToConnect()) {
                            dialog.dismiss();
                        }
                        // Records when this address was last chosen; the file's modification time
                        // is what sortByCacheTime reads. Addresses that would resolve outside the
                        // servers directory get no file.
                        final File serverCache = AppState.getApplication().getCacheDir();
                        final File serverDir = new File(serverCache, "servers");
                        if (serverDir.exists() || serverDir.mkdirs()) {
                            String timeNow = String.valueOf(System.currentTimeMillis());
                            File serverFile = serverFile(serverDir, address);
                            if (serverFile != null) {
                                FileUtils.writeBytes(serverFile, timeNow.getBytes());
                            }
                        }
                    }
                    break;
                // Uses the same one-shot guard as code 1, but reconnects the existing service
                // instead of storing an address.
                case 2:
                    if (!busy) {
                        busy = true;
                        RemoteController remoteService = AppState.getRemoteService();
                        if (remoteService != null) {
                            remoteService.reconnect();
                        }
                        if (dialog != null && dialog.isReadyToConnect()) {
                            dialog.dismiss();
                        }
                    }
                    break;
                case 3:
                    // Once busy is set, discovery results no longer change the list.
                    if (!busy) {
                        if (dialog != null) {
                            ServerScanner.ServerInfo server = (ServerScanner.ServerInfo) msg.obj;
                            // indexOf uses ServerInfo.equals, so a server reported again replaces
                            // its entry instead of appearing twice.
                            int index = dialog.adapter.servers.indexOf(server);
                            if (index == -1) {
                                dialog.adapter.servers.add(server);
                            } else {
                                dialog.adapter.servers.set(index, server);
                            }
                            dialog.adapter.sortByCacheTime();
                            // The list changes even when no notify happens here. onResume() notifies
                            // later.
                            if (dialog.isReadyToConnect()) {
                                dialog.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * List model for the dialog. The dialog and handler change servers directly, so those edits
     * show only after a notify, while setSelected notifies on its own.
     */
    private static class ServerAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private List<ServerScanner.ServerInfo> servers;

        /**
         * Compared by reference for clicks, but by equals when drawing the checkmark.
         */
        private ServerScanner.ServerInfo selected;

        public ServerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.servers = new ArrayList<>(4);
        }

        public ServerScanner.ServerInfo getSelected() {
            return selected;
        }

        public ServerScanner.ServerInfo getServer(int position) {
            return servers.get(position);
        }

        public void setSelected(ServerScanner.ServerInfo selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }

        /**
         * Copies each server's cache-file modification time into its timestamp, leaving servers
         * without a file unchanged, then sorts with ServerInfo's natural ordering. If the servers
         * directory can neither be found nor created, the list keeps its order.
         */
        public void sortByCacheTime() {
            File cacheDir = AppState.getApplication().getCacheDir();
            File serverDir = new File(cacheDir, "servers");
            if (serverDir.exists() || serverDir.mkdirs()) {
                for (ServerScanner.ServerInfo server : servers) {
                    File file = serverFile(serverDir, server.address);
                    if (file != null && file.exists()) {
                        server.timestamp = file.lastModified();
                    }
                }
                Collections.sort(servers);
            }
        }

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int position) {
            return getServer(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their TextView in the tag, so findViewById runs only for newly
            // inflated rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rentevio__list_item_text1, null);
                TextView tv_text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(tv_text);
            }
            ServerScanner.ServerInfo server = getServer(position);
            TextView tv_text = (TextView) convertView.getTag();
            tv_text.setText(server.getName());

            // Uses equals here, so a rediscovered ServerInfo equal to the selected one still shows
            // the check.
            if (selected != null && selected.equals(server)) {
                tv_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rentevio__ic_list_check, 0);
            } else {
                tv_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            return convertView;
        }
    }

    /**
     * Carries autoConnect into the arguments under "auto_connect". baseSelf() and simpleSelf() both
     * return this builder.
     */
    public static class Builder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {
        /**
         * Defaults to false, so dialogs built without setAutoConnect never probe the last server.
         */
        private boolean autoConnect;

        protected Builder(Context context, FragmentManager fragmentManager, Class<? extends com.avast.android.dialogs.fragment.SimpleDialogFragment> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        @Override
        protected com.avast.android.dialogs.core.BaseDialogBuilder baseSelf() {
            return self();
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            final Bundle args = super.prepareArguments();
            args.putBoolean("auto_connect", autoConnect);
            return args;
        }

        @Override
        protected com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder simpleSelf() {
            return self();
        }

        protected Builder self() {
            return this;
        }
    }
}
