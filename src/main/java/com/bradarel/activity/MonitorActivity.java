package com.bradarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.app.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Connection monitor: shows the newest start-up and connection logs that {@link Logger} writes
 * (server probes, sign-in steps), so a failed connection can be read on the device; a row opens the
 * network help page.
 */
public class MonitorActivity extends AppCompatActivity implements View.OnClickListener {

    /** How many of the newest log files are shown. */
    private static final int COUNT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);
        findViewById(R.id.layout_back).setOnClickListener(this);
        findViewById(R.id.tv_network_help).setOnClickListener(this);
        TextView text = findViewById(R.id.tv_monitor_text);
        text.setText(read());
    }

    private String read() {
        File[] files = new File(Logger.newInstance().getCacheDirectory(), "ini").listFiles();
        if (files == null || files.length == 0) {
            return getString(R.string.monitor_empty);
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < Math.min(COUNT, files.length); i++) {
            try {
                builder.append(files[i].getName()).append('\n')
                        .append(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8))
                        .append("\n\n");
            } catch (Exception e) {
                Logger.w(MonitorActivity.class.getName(), Logger.toString(e));
            }
        }
        return builder.toString();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            finish();
        } else if (v.getId() == R.id.tv_network_help) {
            startActivity(new Intent(this, NetWorkActivity.class));
        }
    }
}
