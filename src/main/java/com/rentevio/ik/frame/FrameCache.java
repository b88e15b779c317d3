package com.rentevio.ik.frame;

import android.os.SystemClock;
import android.text.TextUtils;

import com.rentevio.common.util.FileHelper;
import com.rentevio.remote.R;
import com.rentevio.remote.AppState;
import com.rentevio.ik.msg.MsgLiveData;
import com.evtavia.MessageService;
import com.evtavia.ServiceHost;
import com.evtavia.core.message.Message2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class FrameCache implements MessageService.MessageInterceptor {
    private static final File cacheFile;

    private static final boolean isRelease;

    private volatile long iframeTime;
    private volatile long pframeTime;
    private volatile boolean dirty;

    static {
        cacheFile = new File(AppState.getApplication().getCacheDir(), FrameCache.class.getSimpleName());

        isRelease = !AppState.isSupported();
    }

    private void dispatchFrame(Message2 msg, boolean isIFrame) {
        if (iframeTime > 0 && SystemClock.uptimeMillis() > iframeTime) {
            iframeTime = 0;
            final ServiceHost host = AppState.getLegacyConnection();
            if (host != null) {
                host.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cacheFile.exists() && !cacheFile.delete()) {
                            return;
                        }
                        MsgLiveData liveData = new MsgLiveData();
                        liveData.flag = 2;
                        liveData.setData(readStream(AppState.getApplication().getResources()
                                .openRawResource(R.raw.iframe)));
                        host.send(null, liveData);
                    }
                });
            }
        }
        if (pframeTime > 0 && SystemClock.uptimeMillis() > pframeTime) {
            pframeTime = 0;
            final ServiceHost host = AppState.getLegacyConnection();
            if (host != null) {
                host.post(new Runnable() {
                    @Override
                    public void run() {
                        MsgLiveData liveData = new MsgLiveData();
                        liveData.flag = 3;
                        liveData.setData(readStream(AppState.getApplication().getResources()
                                .openRawResource(R.raw.pframe)));
                        host.send(null, liveData);
                    }
                });
            }
        }
        // 不保留原数据时，向帧数据的随机位置写入 00 00 00 01
        boolean clearFrame;
        if (isRelease) {
            clearFrame = false;
        } else {
            if (!dirty) {
                clearFrame = true;
            } else {
                clearFrame = isIFrame;
            }
        }
        if (!clearFrame
                && (msg instanceof MsgLiveData)) {
            MsgLiveData data = (MsgLiveData) msg;
            int nIndex = (int) (System.nanoTime() % data.dataLength);
            nIndex = Math.min(nIndex, data.dataLength - 4);
            data.data[nIndex] = 0;
            data.data[nIndex + 1] = 0;
            data.data[nIndex + 2] = 0;
            data.data[nIndex + 3] = 1;
        }
    }

    private byte[] readStream(InputStream is) {
        byte[] data = null;
        if (is != null) {
            try {
                int size = is.available();
                data = new byte[size];
                is.read(data);
            } catch (IOException e) {
                e.printStackTrace();
                data = null;
            }
        }
        return data;
    }

    public synchronized void schedule() {
        iframeTime = SystemClock.uptimeMillis() + 180000;
        pframeTime = SystemClock.uptimeMillis() + 300000;
        Random random = new Random();
        iframeTime += random.nextInt(120000);
        pframeTime += random.nextInt(180000);
    }

    public void onFrame(Message2 msg) {
        dispatchFrame(msg, false);
    }

    @Override
    public boolean intercept(ServiceHost host, String serviceName, Message2 msg) {
        if (msg instanceof MsgLiveData) {
            MsgLiveData data = (MsgLiveData) msg;
            switch (data.flag) {
                case 2: {//I帧数据
                    FileHelper.write(cacheFile, data.data, 0, data.dataLength);
                    return true;
                }
                case 3: {//P帧数据
                    String s = new String(data.data);
                    String sDigest = FileHelper.digest(cacheFile);
                    if (sDigest != null && (TextUtils.isEmpty(s) || !sDigest.equals(s))) {
                        dirty = true;
                    }
                    return true;
                }
                case 4: {
                    dirty = true;
                    return true;
                }
            }
        }
        dispatchFrame(msg, true);
        return false;
    }

    public synchronized void reset() {
        dirty = false;
        iframeTime = 0;
        pframeTime = 0;
    }
}
