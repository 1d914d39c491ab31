/*
 * Shows the audit nodes of an exchange as a vertical chain of rows, built from a JSON array passed
 * in the intent. The array is parsed with a Gson `TypeToken` and sorted by `nodeOrder` ascending.
 * It is then inflated row by row into `layout_content`, with an arrow after every node except the
 * one with the highest order. A missing extra closes the screen at once.
 */
package com.bradarel.activity.works;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Logger;
import com.bradarel.core.http.Json;
import com.bradarel.model.ExchangeDetailResult;
import com.bradarel.utils.TimeUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;

public class ExchangeNodesActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra key whose value must be a JSON array of `ExchangeDetailResult.Audit` objects.
     */
    public static final String DATA_LIST = "data_list";

    private LinearLayout layout_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_exchange_detail_nodes);

        findViewById(R.id.iv_back).setOnClickListener(this);

        layout_content = findViewById(R.id.layout_content);

        String data = getIntent().getStringExtra(DATA_LIST);
        // Without the extra there is nothing to show, so the activity closes before parsing.
        if (data == null) {
            finish();
            return;
        }

        Logger.d(ExchangeNodesActivity.class.getName(), data);

        // The anonymous `TypeToken` subclass carries the generic list type so Gson can build
        // `Audit` elements instead of untyped maps.
        ArrayList<ExchangeDetailResult.Audit> list = Json.fromJson(data, new TypeToken<ArrayList<ExchangeDetailResult.Audit>>() {
        }.getType());
        // Ascending order is needed by `loadAuditLayout`, which takes the last element as the
        // highest order; for example, orders 3, 1, 2 become 1, 2, 3 and the maximum is 3.
        Collections.sort(list, (o1, o2) -> Integer.compare(o1.nodeOrder, o2.nodeOrder));
        loadAuditLayout(list);
    }

    @Override
    public void onClick(View view) {
        // Only the back icon has this listener, so any click here means back.
        finish();
    }

    /**
     * Expects a non-empty list already sorted by `nodeOrder`, and adds one row per node in list
     * order.
     */
    private void loadAuditLayout(ArrayList<ExchangeDetailResult.Audit> list) {
        // Clearing first means a second call replaces the rows instead of adding to them.
        layout_content.removeAllViews();
        int maxNodeOrder = list.get(list.size() - 1).nodeOrder;

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        for (ExchangeDetailResult.Audit audit : list) {
            // Inflated without attaching so it can be added below with explicit full-width layout
            // parameters.
            View view = inflater.inflate(R.layout.layout_exchange_nodes_item, layout_content, false);

            ImageView iv_node = view.findViewById(R.id.iv_node);
            TextView tv_node = view.findViewById(R.id.tv_node);
            ImageView iv_node_arrow = view.findViewById(R.id.iv_node_arrow);
            LinearLayout layout_comment = view.findViewById(R.id.layout_comment);
            TextView tv_username = view.findViewById(R.id.tv_username);
            TextView tv_comment = view.findViewById(R.id.tv_comment);
            TextView tv_time = view.findViewById(R.id.tv_time);

            // Status 4 is drawn as the launcher node, and statuses 0, 1 and 2 as pending, passed
            // and rejected. Pending hides the comment block. Any other status keeps the layout's
            // default icon, text and visibility.
            if (audit.status == 4) {
                iv_node.setImageResource(R.drawable.icon_signature_start);
                tv_node.setText(R.string.exchange_detail_node_launcher);
                layout_comment.setVisibility(View.VISIBLE);
            } else if (audit.status == 0) {
                iv_node.setImageResource(R.drawable.icon_signature_node);
                tv_node.setText(R.string.exchange_list_status_pending);
                layout_comment.setVisibility(View.GONE);
            } else if (audit.status == 1) {
                iv_node.setImageResource(R.drawable.icon_signature_node_success);
                tv_node.setText(R.string.exchange_list_status_pass);
                layout_comment.setVisibility(View.VISIBLE);
            } else if (audit.status == 2) {
                iv_node.setImageResource(R.drawable.icon_signature_node_fail);
                tv_node.setText(R.string.exchange_list_status_reject);
                layout_comment.setVisibility(View.VISIBLE);
            }

            // no arrow after the last node
            iv_node_arrow.setVisibility(audit.nodeOrder != maxNodeOrder ? View.VISIBLE : View.GONE);

            tv_username.setText(audit.name);
            // A null comment is shown as the placeholder string rather than left blank.
            tv_comment.setText(audit.nodeComment != null ? audit.nodeComment : getString(R.string.exchange_detail_node_comment_empty));
            tv_time.setText(TimeUtils.formatYearDayTime(audit.createTime));
            // Each row fills the width and wraps its height, stacking the nodes in sorted order.
            layout_content.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }
    }
}
