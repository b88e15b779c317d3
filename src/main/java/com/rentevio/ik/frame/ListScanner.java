package com.rentevio.ik.frame;

import android.text.TextUtils;

import com.rentevio.remote.AppState;
import com.evtavia.ServiceHost;

import java.util.Arrays;
import java.util.List;

/**
 * 使用地址列表探测服务
 */
public final class ListScanner extends ServerScanner {

    private final List<String> hosts;

    public ListScanner(String[] hosts, int port) {
        super(port);
        this.hosts = Arrays.asList(hosts);
    }

    /**
     * Probes the fixed host list without subnet lookup. It still requires a legacy connection that
     * has a local host.
     */
    @Override
    public void run() {
        ServiceHost service = AppState.getLegacyConnection();
        if (service == null) return;

        String localIp = service.getHost();
        if (TextUtils.isEmpty(localIp)) {
            return;
        }

        scanHosts(hosts, localIp, getPort(), getListener());
    }

}
