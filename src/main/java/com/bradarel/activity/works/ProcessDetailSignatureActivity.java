package com.bradarel.activity.works;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.model.biz.bpm.ProcessDetailBizInfo;
import com.bradarel.model.biz.bpm.ProcessNodeBizInfo;
import com.bradarel.model.biz.bpm.ProcessNodeSignatureBizInfo;
import com.bradarel.utils.TimeUtils;

import java.util.ArrayList;

/**
 * The sign-offs of a process (ProcessDetailActivity's "detail"): for every node, who signed,
 * their comment and when.
 */
public class ProcessDetailSignatureActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_detail_signature);
        findViewById(R.id.layout_back).setOnClickListener(this);
        LinearLayout layout = findViewById(R.id.layout_content);
        TextView tv_empty = findViewById(R.id.tv_empty);
        ProcessDetailBizInfo info = getIntent().getParcelableExtra("info");
        ArrayList<ProcessNodeSignatureBizInfo> list = info == null ? null : info.getSignatureList();
        tv_empty.setVisibility(list == null || list.isEmpty() ? View.VISIBLE : View.GONE);
        if (list == null) {
            return;
        }
        for (ProcessNodeSignatureBizInfo item : list) {
            View view = getLayoutInflater().inflate(R.layout.layout_process_signature_item, layout, false);
            ((TextView) view.findViewById(R.id.tv_node)).setText(nodeName(info, item.getNodeId()));
            ((TextView) view.findViewById(R.id.tv_name)).setText(item.getUserName());
            ((TextView) view.findViewById(R.id.tv_comment)).setText(item.getUserComment());
            ((TextView) view.findViewById(R.id.tv_time)).setText(TimeUtils.formatYearDayTime(Long.parseLong(item.getSignatureTime())));
            layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private static String nodeName(ProcessDetailBizInfo info, long nodeId) {
        if (info.getNodeList() != null) {
            for (ProcessNodeBizInfo node : info.getNodeList()) {
                if (node.getNodeId() == nodeId) {
                    return node.getNodeName();
                }
            }
        }
        return "";
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            finish();
        }
    }
}
