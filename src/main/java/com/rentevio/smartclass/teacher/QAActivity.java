package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evtavia.core.message.Message2;
import com.rentevio.ik.filemanager.ImageViewer;
import com.rentevio.ik.fileserver.FileServer;
import com.rentevio.remote.BaseActivity;
import com.rentevio.skyworthled.teacher.R;
import com.rentevio.smartclass.msg.MsgHDQAClose;
import com.rentevio.smartclass.msg.MsgHDQAStart;
import com.rentevio.smartclass.msg.MsgHDQAStop;
import com.rentevio.smartclass.msg.MsgHDQAUpdate;
import com.rentevio.smartclass.teacher.feature.BookFeature;

import java.io.File;

/**
 * The class test screen, opened with the source of its content (extra "source"): from the gallery,
 * the question picture is picked with the image picker at once. The picture, one for all the
 * questions, goes to the hub as a URL of the app's file server, with the number of questions and
 * of choices; the students' answers to the running test are listed as they come.
 */
public class QAActivity extends BaseActivity {
    public enum Source {
        Gallery
    }

    private static final int REQUEST_PICTURE = 1;
    private String imageUrl;
    private long testId;
    private boolean started;
    private TextView answers;

    /**
     * BookFeature hands on every answer from the hub; those to another test are dropped.
     */
    private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (testId == 0 || intent.getLongExtra("id", 0) != testId) return;
            String[] keyCodes = intent.getStringArrayExtra("keyCodes");
            answers.append((keyCodes != null ? TextUtils.join(",", keyCodes) : intent.getStringExtra("imageUrl")) + "\n");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);
        answers = (TextView) findViewById(R.id.answers);
        findViewById(R.id.pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture();
            }
        });
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });
        registerReceiver(answerReceiver, new IntentFilter(BookFeature.ACTION_ANSWER));
        if (savedInstanceState == null && getIntent().getSerializableExtra("source") == Source.Gallery) {
            pickPicture();
        }
    }

    /**
     * Leaving the screen closes the students' answer screens.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(answerReceiver);
        if (started && isFinishing()) {
            send(new MsgHDQAClose());
        }
        super.onDestroy();
    }

    private void pickPicture() {
        startActivityForResult(new Intent(this, ImageViewer.class), REQUEST_PICTURE);
    }

    /**
     * Another picture picked while the test runs replaces the students' one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICTURE || resultCode != Activity.RESULT_OK || data == null) return;
        Uri uri = data.getParcelableExtra("uri");
        imageUrl = FileServer.buildUrl(new File(uri.getPath()));
        ((TextView) findViewById(R.id.picture)).setText(uri.getLastPathSegment());
        if (testId != 0) {
            MsgHDQAUpdate update = new MsgHDQAUpdate();
            update.imageUrl = imageUrl;
            send(update);
        }
    }

    private void start() {
        if (imageUrl == null) return;
        MsgHDQAStart msg = new MsgHDQAStart();
        msg.id = testId = System.currentTimeMillis();
        msg.imageUrl = imageUrl;
        msg.questionCount = count(R.id.questionCount);
        msg.choiceCount = count(R.id.choiceCount);
        answers.setText("");
        started = true;
        send(msg);
    }

    /**
     * Answering ends; the answers stay listed.
     */
    private void stop() {
        if (testId == 0) return;
        testId = 0;
        send(new MsgHDQAStop());
    }

    private int count(int id) {
        String text = ((TextView) findViewById(id)).getText().toString();
        return TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
    }

    private void send(Message2 msg) {
        TeacherSession session = App.getSession();
        if (session != null) {
            session.send(null, msg);
        }
    }
}
