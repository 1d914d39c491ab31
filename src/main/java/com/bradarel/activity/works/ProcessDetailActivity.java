/*
 * Shows one workflow process to the signed-in user and lets them act on it: approve, reject, fail,
 * send back, submit or delete. onCreate fills the header from intent extras, then detail() fetches
 * the full record. Its callback hands the record to initView(ProcessDetailBizInfo), which stores
 * it in mDetail and rebuilds the title, icon, main file, attachment rows, numbered node strip and
 * operate bar. Button clicks go through onClick to the node helpers (currentNode, nextNode,
 * lastBackNode, makeSignatureItems) and then to one Retrofit call. In every action a result code
 * of -1 counts as success: the bar is hidden, a refresh broadcast is sent and the activity
 * finishes.
 */
package com.bradarel.activity.works;

import okhttp3.ResponseBody;
import android.graphics.Color;
import android.view.Gravity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.ProcessWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.JResult;
import com.bradarel.model.ProcessDetailBiz;
import com.bradarel.model.Result;
import com.bradarel.model.biz.bpm.ProcessDetailBizInfo;
import com.bradarel.model.biz.bpm.ProcessFileBizInfo;
import com.bradarel.model.biz.bpm.ProcessNodeBizInfo;
import com.bradarel.model.biz.bpm.ProcessNodeSignatureBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.CustomHorizontalScrollView;
import com.bradarel.widget.dialog.MessageDialog;
import com.bradarel.widget.dialog.ProcessBackDialog;
import com.bradarel.widget.dialog.ProcessSignatureDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class ProcessDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra keys read in onCreate. DATA_ID and DATA_TIME are read as long, DATA_STATE as
     * int, and the rest as strings. Missing numeric extras default to 0.
     */
    public static final String DATA_ID = "processId";
    public static final String DATA_CODE = "code";
    public static final String DATA_CATEGORY = "categoryName";
    public static final String DATA_TEMPLATE = "templateName";
    public static final String DATA_NAME = "processName";
    public static final String DATA_STATE = "processState";
    public static final String DATA_USER = "processUser";
    public static final String DATA_TIME = "processTime";

    /**
     * Passed unchanged to every Retrofit.create call, to the user-ID lookup in Preferences, to
     * OpenDoc and to the PDF-sign screen, so all of them talk to the same backend context.
     */
    private String mCode;
    /**
     * Read only by detail(). A missing extra leaves it at 0, and that 0 is still sent to
     * getProcessDetail.
     */
    private long mProcessId;

    RelativeLayout layout_back;
    TextView tv_title;

    LinearLayout layout_process_main;
    ImageView iv_icon;
    TextView tv_process_name;
    TextView tv_process_name_time;

    TextView tv_process_number;

    LinearLayout layout_process_attach_parent;
    LinearLayout layout_process_attach;

    TextView tv_process_detail;

    TextView tv_process_node;
    /**
     * initView turns user scrolling off on this view and moves it only in code: smoothScrollTo,
     * smoothLeft or smoothRight.
     */
    CustomHorizontalScrollView layout_process_node_scroll;
    LinearLayout layout_process_node;

    LinearLayout layout_process_operate;

    LinearLayout layout_approve;
    LinearLayout layout_submit;

    /**
     * The trimmed text is sent as the signature comment with pass, fail, send-back and submit.
     */
    EditText txt_input;
    TextView tv_process_back;
    TextView tv_process_un_pass;
    TextView tv_process_pass;
    TextView tv_process_delete;
    TextView tv_process_submit;

    /**
     * Stays null until detail() succeeds. Most click paths and helpers check it first and return
     * early, so buttons do nothing or show a failure toast before the record arrives.
     */
    private ProcessDetailBizInfo mDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, or each of them returns
        // null.
        setContentView(R.layout.activity_process_detail);
        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        layout_process_main = (LinearLayout) findViewById(R.id.layout_process_main);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        tv_process_name = (TextView) findViewById(R.id.tv_process_name);
        tv_process_name_time = (TextView) findViewById(R.id.tv_process_name_time);
        tv_process_number = (TextView) findViewById(R.id.tv_process_number);
        layout_process_attach_parent = (LinearLayout) findViewById(R.id.layout_process_attach_parent);
        layout_process_attach = (LinearLayout) findViewById(R.id.layout_process_attach);
        tv_process_detail = (TextView) findViewById(R.id.tv_process_detail);
        tv_process_node = (TextView) findViewById(R.id.tv_process_node);
        layout_process_node_scroll = (CustomHorizontalScrollView) findViewById(R.id.layout_process_node_scroll);
        layout_process_node = (LinearLayout) findViewById(R.id.layout_process_node);
        layout_process_operate = (LinearLayout) findViewById(R.id.layout_process_operate);
        layout_approve = (LinearLayout) findViewById(R.id.layout_approve);
        layout_submit = (LinearLayout) findViewById(R.id.layout_submit);
        txt_input = (EditText) findViewById(R.id.txt_input);
        tv_process_back = (TextView) findViewById(R.id.tv_process_back);
        tv_process_un_pass = (TextView) findViewById(R.id.tv_process_un_pass);
        tv_process_pass = (TextView) findViewById(R.id.tv_process_pass);
        tv_process_delete = (TextView) findViewById(R.id.tv_process_delete);
        tv_process_submit = (TextView) findViewById(R.id.tv_process_submit);

        Intent intent = getIntent();
        mCode = intent.getStringExtra(DATA_CODE);
        mProcessId = intent.getLongExtra(DATA_ID, 0);

        layout_back.setOnClickListener(this);
        layout_process_main.setOnClickListener(this);
        tv_process_detail.setOnClickListener(this);
        tv_process_back.setOnClickListener(this);
        tv_process_un_pass.setOnClickListener(this);
        tv_process_pass.setOnClickListener(this);
        tv_process_delete.setOnClickListener(this);
        tv_process_submit.setOnClickListener(this);
        // Shows the header from the caller's data at once, so the page is not empty while detail()
        // waits on the network.
        initView(intent.getStringExtra(DATA_CATEGORY), intent.getStringExtra(DATA_TEMPLATE), intent.getStringExtra(DATA_NAME),
                intent.getIntExtra(DATA_STATE, 0), intent.getStringExtra(DATA_USER), intent.getLongExtra(DATA_TIME, 0L));
        // Called last because its callback writes into the views bound above.
        detail();
    }

    /**
     * 初始化视图。
     *
     * @param category 工作流类别。
     * @param template 工作流模板名称。
     * @param name     待办名称。
     * @param state    待办状态。
     * @param user     申请人。
     * @param time     申请时间。
     */
    private void initView(String category, String template, String name, int state, String user, long time) {
        // The category is wrapped in corner brackets before the template name. For example,
        // category "HR" with template "Leave" gives "【HR】Leave". A null or blank category gives
        // the template name alone.
        String title;
        if (category == null || category.trim().length() <= 0) {
            title = template;
        } else {
            title = "【" + category + "】" + template;
        }
        tv_title.setText(title);

        // State 1, 2, 3, 5 and 0 each select their own large icon. Any other value, such as 4,
        // leaves the icon the layout set.
        switch (state) {
            case 1: {
                iv_icon.setImageResource(R.drawable.icon_process_launch_big);
                break;
            }
            case 2: {
                iv_icon.setImageResource(R.drawable.icon_process_pass_big);
                break;
            }
            case 3: {
                iv_icon.setImageResource(R.drawable.icon_process_fail_big);
                break;
            }
            case 5: {
                iv_icon.setImageResource(R.drawable.icon_process_back_big);
                break;
            }
            case 0: {
                iv_icon.setImageResource(R.drawable.icon_process_un_launch_big);
                break;
            }
        }

        tv_process_name.setText(name);
        // A null launcher is replaced with an empty string so the formatted line does not print
        // the word null.
        if (user == null) {
            user = "";
        }

        String time_str;
        // A time of 0 or less, which is what a missing extra gives, shows as an empty date instead
        // of the epoch date.
        if (time > 0) {
            time_str = TimeUtils.formatYearDay(new Date(time));
        } else {
            time_str = "";
        }

        tv_process_name_time.setText(getString(R.string.process_detail_name_time, user, time_str));
        // The operate bar stays hidden until the full record decides who may act.
        layout_process_operate.setVisibility(View.GONE);
    }

    /**
     * 初始化视图。
     *
     * @param info 待办详细信息。
     */
    private void initView(ProcessDetailBizInfo info) {
        // Stored first so the click handlers and node helpers can work on this record once the
        // views below are built.
        mDetail = info;

        int state = info.getProcessState();
        // A null file list counts as zero files, so the main-file and attachment steps below need
        // no separate null check.
        int fileSize = info.getFileList() == null ? 0 : info.getFileList().size();
        // Compared with getLauncherId further down to decide whether the submit bar is shown.
        int userId = Preferences.Auth.getAccessUserId(mCode, getApplicationContext());

        // State 1 is a running process that can be approved; state 0 is a process not yet started
        // and state 5 a rejected one, which its launcher can submit.
        boolean isCurrent = state == 1;
        boolean isLastNode = state == 0 || state == 5;

        // 标题。
        String title;
        // Same title rule as the intent-based initView, this time using the server's category and
        // template.
        String templateName = info.getTemplateName();
        String categoryName = info.getCategoryName();
        if (categoryName == null || categoryName.trim().length() <= 0) {
            title = templateName;
        } else {
            title = "【" + categoryName + "】" + templateName;
        }
        tv_title.setText(title);

        // 图标。
        int process_state = info.getProcessState();
        // Same state-to-icon table as the intent-based initView, so the icon matches what the list
        // screen showed.
        switch (process_state) {
            case 1: {
                iv_icon.setImageResource(R.drawable.icon_process_launch_big);
                break;
            }
            case 2: {
                iv_icon.setImageResource(R.drawable.icon_process_pass_big);
                break;
            }
            case 3: {
                iv_icon.setImageResource(R.drawable.icon_process_fail_big);
                break;
            }
            case 5: {
                iv_icon.setImageResource(R.drawable.icon_process_back_big);
                break;
            }
            case 0: {
                iv_icon.setImageResource(R.drawable.icon_process_un_launch_big);
                break;
            }
        }

        // 待办名称。
        String name;
        // This is overwritten just below. The name shown ends up being the first file's name when
        // a file exists.
        tv_process_name.setText(info.getProcessName());

        // The first file is the main document. Its name replaces the process name, and it is put
        // in the main row's tag so clicking the row opens it. With no files no tag is set here,
        // and the main-row click then does nothing.
        if (fileSize > 0) {
            ProcessFileBizInfo first_file = info.getFileList().get(0);
            name = first_file.getFileName();
            tv_process_name.setText(name);
            layout_process_main.setTag(first_file);
        } else {
            name = info.getProcessName();
            tv_process_name.setText(name);
        }

        // 申请人及时间。
        String user = info.getLauncherName();
        String time;
        // The launch time comes from the first signature whose node ID is 0. Its getSignatureTime
        // must hold a decimal millisecond count, since Long.parseLong throws on anything else. If
        // no such signature exists, or the list is null, the date stays empty.
        List<ProcessNodeSignatureBizInfo> signatures = info.getSignatureList();
        if (signatures == null) {
            time = "";
        } else {
            time = "";
            for (ProcessNodeSignatureBizInfo signature : signatures) {
                if (signature.getNodeId() == 0) {
                    long launch_time = Long.parseLong(signature.getSignatureTime());
                    time = TimeUtils.formatYearDay(new Date(launch_time));
                    break;
                }
            }
        }
        tv_process_name_time.setText(getString(R.string.process_detail_name_time, user, time));

        // 工作流编号。
        String number = getString(R.string.process_detail_number, info.getProcessId());
        tv_process_number.setText(number);

        // 附件。
        if (fileSize > 1) {
            // Clears any earlier rows so that building again does not duplicate attachments.
            layout_process_attach.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            // Every attachment row is given a fixed 42 dp height rather than its own wrap height.
            int height = DimensionUtils.dp2px(42f, getApplicationContext());
            for (int index = 1; index < fileSize; index++) {
                ProcessFileBizInfo file = info.getFileList().get(index);
                View view = inflater.inflate(R.layout.layout_process_attach_item, layout_process_attach, false);
                view.setTag(file);
                // Each row carries its file in the tag, and the shared mAttachListener reads it
                // back on click.
                view.setOnClickListener(mAttachListener);
                ImageView iv_process_attach_icon = (ImageView) view.findViewById(R.id.iv_process_attach_icon);
                TextView tv_process_attach_name = (TextView) view.findViewById(R.id.tv_process_attach_name);
                TextView tv_process_attach_size = (TextView) view.findViewById(R.id.tv_process_attach_size);
                iv_process_attach_icon.setImageResource(MimeResource.get(file.getFileName()));
                tv_process_attach_name.setText(file.getFileName());
                tv_process_attach_size.setText(FileUtils.formatSize(file.getFileSize()));
                layout_process_attach.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            }
            layout_process_attach_parent.setVisibility(View.VISIBLE);
        } else {
            layout_process_attach_parent.setVisibility(View.GONE);
        }

        // 各个节点状态。
        List<ProcessNodeBizInfo> nodes = info.getNodeList();
        // A 20 dp gap that createNodesView puts on both sides of every connector line.
        int width = DimensionUtils.dp2px(20, getApplicationContext());
        // Half the screen width minus half the selected icon's width, used as left and right
        // padding. This lets the first and last circles sit in the middle of the screen when the
        // strip is scrolled fully left or right.
        int margin = DimensionUtils.width(getApplicationContext()) / 2
                - DimensionUtils.drawable(getApplicationContext(),
                R.drawable.icon_process_node_selected).getIntrinsicWidth() / 2;
        // Two more circles than nodes: index 0 stands for the start and the last index for the
        // end. With 3 nodes there are 5 circles labelled 1 to 5, and circles 1 to 3 (0-based) map
        // to nodes.get(index - 1).
        int child = nodes.size() + 2;
        int smooth = 0;
        boolean select;
        layout_process_node.setPadding(margin, 0, margin, 0);
        // The strip is positioned only by the code below, so the current node stays in view.
        layout_process_node_scroll.setScrollEnabled(false);
        switch (info.getProcessState()) {
            case 1: {
                // 运行中
                for (ProcessNodeBizInfo node : nodes) {
                    // Shows the name of the node whose ID equals the record's current node ID. If
                    // none matches, the label keeps the layout's text.
                    if (info.getNodeId() == node.getNodeId()) {
                        tv_process_node.setText(node.getNodeName());
                        break;
                    }
                }
                for (int index = 0; index < child; index++) {
                    select = false;
                    // The start and end circles are never selected while the process is running.
                    // Only a circle in between whose node ID matches the current node is selected,
                    // and its index is kept for scrolling.
                    if (index != 0 && index != child - 1) {
                        if (info.getNodeId() == nodes.get(index - 1).getNodeId()) {
                            select = true;
                        }
                        if (select) {
                            smooth = index;
                        }
                    }

                    createNodesView(index, child, width, select);
                }

                // Each step is one circle plus one line plus the line's two 20 dp margins. For
                // example, a 60 px circle, a 40 px line and a 20 px width give 140 px per step, so
                // a current node at circle index 2 scrolls 280 px. If no node matched, smooth
                // stays 0 and the strip stays at the start.
                smooth = (DimensionUtils.drawable(getApplicationContext(),
                        R.drawable.icon_process_node_normal).getIntrinsicWidth()
                        + DimensionUtils.drawable(getApplicationContext(),
                        R.drawable.icon_process_node_line).getIntrinsicWidth()
                        + width + width) * smooth;
                layout_process_node_scroll.smoothScrollTo(smooth);
                break;
            }

            case 2:
            case 3: {
                // 通过/不通过
                tv_process_node.setText(R.string.process_detail_signature_end);
                for (int index = 0; index < child; index++) {
                    // A finished process, whether passed or failed, highlights only the end circle
                    // and scrolls fully right.
                    select = index == child - 1;
                    createNodesView(index, child, width, select);
                }
                layout_process_node_scroll.smoothRight();
                break;
            }

            case 0:
            case 5: {
                // 未发起/驳回
                tv_process_node.setText(R.string.process_detail_signature_start);
                for (int index = 0; index < child; index++) {
                    // A process not started or sent back highlights only the start circle and
                    // scrolls fully left.
                    select = index == 0;
                    createNodesView(index, child, width, select);
                }
                layout_process_node_scroll.smoothLeft();
                break;
            }
        }

        // The operate bar is shown only to a participant of a running node, who sees approve,
        // reject and fail, or to the launcher of a process not started or rejected, who sees submit. Everyone
        // else has it hidden.
        if (isCurrent) {
            // 可签批流程
            if (info.isNodePlayer()) {
                // The approve group is shown and the submit group hidden, so only one of the two
                // button sets is ever visible.
                layout_approve.setVisibility(View.VISIBLE);
                layout_submit.setVisibility(View.GONE);
                layout_process_operate.setVisibility(View.VISIBLE);
            } else {
                layout_process_operate.setVisibility(View.GONE);
            }
        } else if (isLastNode) {
            // 未发起或已驳回，发起人可提交。
            if (userId == info.getLauncherId()) {
                // The launcher check uses the user ID stored for mCode. Any other viewer of a
                // start-state process gets no buttons.
                layout_approve.setVisibility(View.GONE);
                layout_submit.setVisibility(View.VISIBLE);
                layout_process_operate.setVisibility(View.VISIBLE);
            } else {
                layout_process_operate.setVisibility(View.GONE);
            }
        } else {
            layout_process_operate.setVisibility(View.GONE);
        }
    }

    /**
     * 创建节点序号视图，非最后一个节点后接连线。
     */
    private void createNodesView(int index, int count, int margin, boolean select) {
        // Labels are 1-based, so circle index 0 shows "1".
        String text = String.valueOf(index + 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        TextView tv_node = new TextView(getApplicationContext());
        tv_node.setGravity(Gravity.CENTER);
        tv_node.setText(text);
        tv_node.setTextColor(Color.WHITE);
        tv_node.setTextSize(12f);
        // Only the background changes with selection. Text colour and size are the same for every
        // circle.
        tv_node.setBackgroundResource(select ? R.drawable.icon_process_node_selected : R.drawable.icon_process_node_normal);
        tv_node.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The params passed to addView are the ones applied, so the circle is centred vertically.
        // The WRAP_CONTENT params set just above are replaced.
        layout_process_node.addView(tv_node, params);

        // No connector follows the last circle, so count circles get count - 1 lines.
        if (index != count - 1) {
            ImageView iv_line = new ImageView(getApplicationContext());
            iv_line.setImageResource(R.drawable.icon_process_node_line);
            iv_line.setScaleType(ImageView.ScaleType.CENTER);
            iv_line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            line_params.leftMargin = margin;
            line_params.rightMargin = margin;
            line_params.gravity = Gravity.CENTER_VERTICAL;
            layout_process_node.addView(iv_line, line_params);
        }
    }

    /**
     * Click handler for attachment rows. It makes the same four-way decision as the main-file row
     * in onClick.
     */
    private final View.OnClickListener mAttachListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rows without a ProcessFileBizInfo tag are ignored.
            Object tag = v.getTag();
            if (tag instanceof ProcessFileBizInfo) {
                ProcessFileBizInfo attach = (ProcessFileBizInfo) v.getTag();

                // 条件解释：
                // 1. 点击用户是当前任务节点参与人；
                // 2. 当前文件是 PDF 格式文件；
                // 3. 全局签批开启；
                // 4. 当前节点可编辑附件；
                boolean condition1 = mDetail.isNodePlayer();
                boolean condition2 = FileUtils.isPDF(attach.getFileName());
                boolean condition3 = SettingsUtils.isOnSingPDF(getApplicationContext());
                boolean condition4 = isEditFile();
                // Only when all four conditions hold does the file open in the PDF-sign screen,
                // which gets the file ID, mCode and file name. Otherwise openFile decides between
                // editable and read-only viewing.
                if (condition1 && condition2 && condition3 && condition4) {
                    Intent intent = new Intent(getApplicationContext(), ProcessSignPdfActivity.class);
                    intent.putExtra("data_id", attach.getFileId());
                    intent.putExtra("data_code", mCode);
                    intent.putExtra("data_name", attach.getFileName());
                    startActivity(intent);
                } else {
                    openFile(attach);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // One handler serves the back button, the main-file row, the signature-history link and
        // the five operate buttons, chosen by view ID.
        int id = v.getId();
        switch (id) {
            case R.id.layout_back: {
                finish();
                break;
            }
            case R.id.layout_process_main: {// 主文件
                // Before the record loads, the row has no file tag and the checks below need
                // mDetail, so the click is dropped.
                if (mDetail == null) {
                    return;
                }

                if (v.getTag() instanceof ProcessFileBizInfo) {
                    ProcessFileBizInfo file = (ProcessFileBizInfo) v.getTag();

                    // 条件解释：
                    // 1. 点击用户是当前任务节点参与人；
                    // 2. 当前文件是 PDF 格式文件；
                    // 3. 全局签批开启；
                    // 4. 当前节点可编辑附件；
                    boolean condition1 = mDetail.isNodePlayer();
                    boolean condition2 = FileUtils.isPDF(file.getFileName());
                    boolean condition3 = SettingsUtils.isOnSingPDF(getApplicationContext());
                    boolean condition4 = isEditFile();
                    if (condition1 && condition2 && condition3 && condition4) {
                        Intent intent = new Intent(getApplicationContext(), ProcessSignPdfActivity.class);
                        intent.putExtra("data_id", file.getFileId());
                        intent.putExtra("data_code", mCode);
                        intent.putExtra("data_name", file.getFileName());
                        startActivity(intent);
                    } else {
                        openFile(file);
                    }
                }
                break;
            }
            case R.id.tv_process_detail: {
                Intent intent = new Intent(getApplicationContext(), ProcessDetailSignatureActivity.class);
                // Hands the whole loaded record to the signature-history screen under the key
                // "info".
                intent.putExtra("info", mDetail);
                startActivity(intent);
                break;
            }

            case R.id.tv_process_back: {// 驳回
                if (mDetail == null) {
                    return;
                }

                // The dialog gets the full node list and the current node ID. When confirmed it
                // passes back the chosen node and an ID, and both are forwarded to setNodeBack.
                ArrayList<ProcessNodeBizInfo> nodes = mDetail.getNodeList();
                long detail_node_id = mDetail.getNodeId();
                ProcessBackDialog dialog = new ProcessBackDialog(this, nodes, detail_node_id);
                dialog.setOnPositiveListener(new ProcessBackDialog.OnPositiveListener() {
                    @Override
                    public void onPositive(ProcessNodeBizInfo node, long nodeId) {
                        // The dialog's ID goes in as backId and the chosen node's ID as nodeId, in
                        // that order.
                        setNodeBack(nodeId, node.getNodeId());
                    }
                });
                dialog.show();
                break;
            }
            case R.id.tv_process_un_pass: {// 不同意
                setNodeFail();
                break;
            }
            case R.id.tv_process_pass: {// 同意
                // At the final node there is no next node whose handlers could be chosen, so only
                // a confirmation is shown and an empty handler string is sent.
                if (isLastNode()) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setMessage(R.string.process_detail_pass_message);
                    dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                        @Override
                        public void onPositive() {
                            setNodePass("");
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                    dialog.show();
                } else {
                    ProcessNodeBizInfo next_node = nextNode();
                    // A null next node means the current node was the last index or the list has
                    // gaps. The user gets a toast and nothing is sent.
                    if (next_node == null) {
                        Toast.makeText(this, R.string.process_detail_operate_fail_next_node, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // No handler picker is shown, only a confirmation with an empty handler
                    // string, in two cases. The first is when the current node reports isUnionNode
                    // and this user is not its last participant. The second is when the next node
                    // has exactly one candidate. Any other case opens the picker.
                    boolean union = false;
                    ProcessNodeBizInfo current_node = currentNode();
                    ArrayList<ProcessSignatureDialog.Item> items = makeSignatureItems(next_node);
                    boolean single = items.size() == 1;
                    if (current_node == null) {
                        union = false;
                    } else {
                        if (mDetail.isNodeLastPlayer()) {
                            union = false;
                        } else {
                            union = current_node.isUnionNode();
                        }
                    }
                    if (union || single) {
                        MessageDialog dialog = new MessageDialog(this);
                        dialog.setMessage(R.string.process_detail_pass_message);
                        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                            @Override
                            public void onPositive() {
                                setNodePass("");
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
                        dialog.show();
                    } else {
                        ProcessSignatureDialog dialog = new ProcessSignatureDialog(this, items, next_node.getNodeId());
                        dialog.setOnPositiveListener(new ProcessSignatureDialog.OnPositiveListener() {
                            @Override
                            public void onPositive(ArrayList<ProcessSignatureDialog.Item> items, long nodeId) {
                                // The chosen handlers are encoded as "a" plus the ID for a user
                                // and "r" plus the ID for a role, joined by commas. For example,
                                // user 12 and role 7 give "a12,r7".
                                StringBuilder user_role = new StringBuilder();
                                for (ProcessSignatureDialog.Item item : items) {
                                    if (item.getType() == ProcessSignatureDialog.Item.TYPE.USER) {
                                        user_role.append("a");
                                    } else if (item.getType() == ProcessSignatureDialog.Item.TYPE.ROLE) {
                                        user_role.append("r");
                                    }
                                    user_role.append(item.getId());
                                    user_role.append(",");
                                }
                                // Drops the trailing comma. An empty selection leaves an empty
                                // string.
                                if (user_role.length() > 0) {
                                    user_role.deleteCharAt(user_role.length() - 1);
                                }

                                setNodePass(String.valueOf(user_role));
                            }
                        });
                        dialog.show();
                    }
                }
                break;
            }
            case R.id.tv_process_submit: {// 提交
                if (mDetail == null) {
                    return;
                }

                ProcessNodeBizInfo next_node;
                // A process that may go straight ahead resumes at the node that last sent it back.
                // Otherwise the node after the current one is used.
                if (mDetail.isDirectForward()) {// 可直接提交到后续环节采用此函数获取下一节点，否则采用 nextNode()。
                    next_node = lastBackNode();
                } else {
                    next_node = nextNode();
                }
                if (next_node == null) {
                    Toast.makeText(this, R.string.process_detail_operate_fail_next_node, Toast.LENGTH_SHORT).show();
                    return;
                }

                // 后续环节的环节处理人
                ArrayList<ProcessSignatureDialog.Item> items = makeSignatureItems(next_node);

                // With exactly one candidate the process is submitted at once with an empty
                // handler string. With zero or several candidates the picker opens.
                if (items.size() == 1) {
                    startProcess(next_node.getNodeId(), "");
                } else {
                    ProcessSignatureDialog dialog = new ProcessSignatureDialog(this, items, next_node.getNodeId());
                    dialog.setOnPositiveListener(new ProcessSignatureDialog.OnPositiveListener() {
                        @Override
                        public void onPositive(ArrayList<ProcessSignatureDialog.Item> items, long nodeId) {
                            StringBuilder user_role = new StringBuilder();
                            for (ProcessSignatureDialog.Item item : items) {
                                if (item.getType() == ProcessSignatureDialog.Item.TYPE.USER) {
                                    user_role.append("a");
                                } else if (item.getType() == ProcessSignatureDialog.Item.TYPE.ROLE) {
                                    user_role.append("r");
                                }
                                user_role.append(item.getId());
                                user_role.append(",");
                            }
                            if (user_role.length() > 0) {
                                user_role.deleteCharAt(user_role.length() - 1);
                            }

                            // Uses the node ID the dialog returns, not next_node directly.
                            // Handlers are encoded the same way as in the pass branch.
                            startProcess(nodeId, String.valueOf(user_role));
                        }
                    });
                    dialog.show();
                }
                break;
            }
            case R.id.tv_process_delete: {// 删除
                // Deleting always asks for confirmation first. deleteProcess itself checks that
                // the record is loaded.
                MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(R.string.process_detail_delete_message);
                dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                    @Override
                    public void onPositive() {
                        deleteProcess();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                dialog.show();
                break;
            }
        }
    }

    /**
     * 在线预览文件。
     *
     * @param file 待办文件。
     */
    private void openFile(ProcessFileBizInfo file) {
        if (mDetail == null) {
            return;
        }

        long fileId = file.getFileId();
        boolean canEdit = isEditFile();
        // Editable mode needs both conditions: the user takes part in the current node, and that
        // node allows file editing. Every other user opens the file read-only.
        if (mDetail.isNodePlayer() && canEdit) {
            OpenDoc.open(fileId, mCode, true, this);
        } else {
            OpenDoc.open(fileId, mCode, false, this);
        }
    }

    /**
     * 是否可编辑附件。
     *
     * @return 返回 true 表示可编辑附件，否则只读模式。
     */
    private boolean isEditFile() {
        // Returns false when no current node can be found, which makes files open read-only and
        // blocks the PDF-sign path.
        ProcessNodeBizInfo node = currentNode();
        if (node == null) {
            return false;
        }

        return node.isEditFile();
    }

    /**
     * 获取正在处理节点。
     */
    private ProcessNodeBizInfo currentNode() {
        if (mDetail == null) {
            return null;
        }

        ArrayList<ProcessNodeBizInfo> nodes = mDetail.getNodeList();
        // An empty node list gives null at once.
        if (nodes.isEmpty()) {
            return null;
        }

        long nodeId = mDetail.getNodeId();
        // Node ID 0 is treated as the start, so the node with index 0 is returned. If none has
        // index 0, the search below looks for a node whose ID is literally 0.
        if (nodeId == 0) {// 节点 ID 为 0 时取第一个环节
            for (ProcessNodeBizInfo node : nodes) {
                if (node.getNodeIndex() == 0) {
                    return node;
                }
            }
        }

        for (ProcessNodeBizInfo node : nodes) {
            if (node.getNodeId() == nodeId) {
                return node;
            }
        }
        return null;
    }

    /**
     * 是否是最后一个环节。
     */
    private boolean isLastNode() {
        if (mDetail == null) {
            return false;
        }

        long detail_node_id = mDetail.getNodeId();
        // Assumes node indices run from 0 to size - 1. With 4 nodes, the current node is last only
        // if its index is 3.
        int last_node = mDetail.getNodeList().size();
        for (ProcessNodeBizInfo node : mDetail.getNodeList()) {
            if (node.getNodeId() == detail_node_id && node.getNodeIndex() == last_node - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取最近一次驳回的环节。
     */
    private ProcessNodeBizInfo lastBackNode() {
        if (mDetail == null) {
            return null;
        }

        long nodeId = 0L;
        List<ProcessNodeSignatureBizInfo> signatures = mDetail.getSignatureList();
        // Signatures are scanned from the end of the list backwards, so the last entry with state
        // 3 wins. A null list skips the loop by starting at -1.
        for (int index = signatures == null ? -1 : signatures.size() - 1; index >= 0; index--) {// 倒序遍历
            ProcessNodeSignatureBizInfo signature = signatures.get(index);
            if (signature.getSignatureState() == 3) {// 驳回状态
                nodeId = signature.getNodeId();
                break;
            }
        }

        // If no send-back signature was found, nodeId is still 0. The result is then the node
        // whose ID is 0, or null if no node has that ID.
        ProcessNodeBizInfo last = null;
        for (ProcessNodeBizInfo node : mDetail.getNodeList()) {
            if (node.getNodeId() == nodeId) {
                last = node;
                break;
            }
        }
        return last;
    }

    /**
     * 获取后续环节。
     */
    private ProcessNodeBizInfo nextNode() {
        if (mDetail == null) {
            return null;
        }

        ProcessNodeBizInfo node = null;
        long nodeId = mDetail.getNodeId();
        // With no current node, the first node (index 0) is the next one to process.
        if (nodeId == 0) {// 节点 ID 为 0 时取第一个环节
            for (ProcessNodeBizInfo n : mDetail.getNodeList()) {
                if (n.getNodeIndex() == 0) {
                    node = n;
                    break;
                }
            }
            return node;
        }

        int node_index = -1;
        for (ProcessNodeBizInfo n : mDetail.getNodeList()) {
            if (nodeId == n.getNodeId()) {
                node_index = n.getNodeIndex();
                break;
            }
        }
        // The index after the current node's. For example, current index 1 looks for index 2. If
        // the current ID is not in the list, -1 becomes 0 and the first node is returned.
        node_index += 1;
        for (ProcessNodeBizInfo n : mDetail.getNodeList()) {
            if (n.getNodeIndex() == node_index) {
                node = n;
                break;
            }
        }
        return node;
    }

    /**
     * 根据环节的处理人和处理角色创建选择项。
     */
    private ArrayList<ProcessSignatureDialog.Item> makeSignatureItems(ProcessNodeBizInfo node) {
        ArrayList<ProcessSignatureDialog.Item> items = new ArrayList<>();
        // A missing record, node list or node gives an empty list. Callers read that as neither
        // single nor union and open the picker with no items.
        if (mDetail == null || mDetail.getNodeList() == null || node == null)
            return items;

        // User items come first, then role items. Each ID is paired with the name at the same
        // position, so every name list must be at least as long as its ID list.
        List<Integer> usrIds = node.getUserIdList();
        if (usrIds != null && node.getUserNameList() != null) {
            int size = node.getUserIdList().size();
            for (int index = 0; index < size; index++) {
                int id = node.getUserIdList().get(index);
                String name = node.getUserNameList().get(index);
                items.add(new ProcessSignatureDialog.Item(id, name, ProcessSignatureDialog.Item.TYPE.USER));
            }
        }

        if (node.getRoleIdList() != null && node.getRoleNameList() != null) {
            int size = node.getRoleIdList().size();
            for (int index = 0; index < size; index++) {
                int id = node.getRoleIdList().get(index);
                String name = node.getRoleNameList().get(index);
                items.add(new ProcessSignatureDialog.Item(id, name, ProcessSignatureDialog.Item.TYPE.ROLE));
            }
        }

        return items;
    }

    /**
     * 设置任务节点通过。
     */
    private void setNodePass(String node_player) {
        ProcessWebService service = Retrofit.create(mCode, ProcessWebService.class, getApplicationContext());
        if (mDetail == null || service == null) {
            Toast.makeText(this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        long node_id = mDetail.getNodeId();
        String signature = txt_input.getText().toString().trim();

        // Sends the current node ID, the fixed value 0, the encoded handler string and the typed
        // comment.
        Call<ResponseBody> call = service.setNodePass(node_id, 0, node_player, signature);
        call.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (!Json.check(response)) {
                    onFailure();
                    return;
                }

                JResult result = Json.fromJson(response, JResult.class);
                // The pass response nests its status code inside getResult(). A missing status
                // object counts as failure.
                if (result.getResult() == null) {
                    Toast.makeText(ProcessDetailActivity.this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
                    return;
                }

                switch (result.getResult().getResult()) {
                    case -90: {// 明密流转异常
                        Toast.makeText(ProcessDetailActivity.this, R.string.toast_secret_message_process_2, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    case -113: {// 流程加密签名错误
                        Toast.makeText(ProcessDetailActivity.this, R.string.process_detail_operate_fail_encrypt_error, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // -1 is the success code: the bar is hidden so it cannot be pressed twice, the
                    // lists are told to refresh, and this page closes.
                    case -1: {
                        layout_process_operate.setVisibility(View.GONE);
                        sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.process"));// 发送刷新广播。
                        finish();
                        break;
                    }

                    // Any code not handled above gets the generic failure toast.
                    default: {
                        onFailure();
                        break;
                    }
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(ProcessDetailActivity.this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 设置任务节点不通过。
     */
    private void setNodeFail() {
        ProcessWebService service = Retrofit.create(mCode, ProcessWebService.class, getApplicationContext());
        if (mDetail == null || service == null) {
            Toast.makeText(this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        long node_id = mDetail.getNodeId();
        String signature = txt_input.getText().toString().trim();

        // Fail sends only the current node ID and the comment. No handler is chosen because the
        // process ends.
        Call<ResponseBody> call = service.setNodeFail(node_id, signature);
        call.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String string) {
                if (!Json.check(string)) {
                    onFailure();
                    return;
                }

                // Unlike pass, the fail response carries its status code at the top level and is
                // parsed as Result.
                Result result = Json.fromJson(string, Result.class);
                switch (result.getResult()) {
                    case -113: {// 流程加密签名错误
                        Toast.makeText(ProcessDetailActivity.this, R.string.process_detail_operate_fail_encrypt_error, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Same success handling as pass: hide the bar, send the refresh broadcast,
                    // finish.
                    case -1: {
                        layout_process_operate.setVisibility(View.GONE);
                        sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.process"));// 发送刷新广播。
                        finish();
                        break;
                    }
                    default: {
                        onFailure();
                        break;
                    }
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(ProcessDetailActivity.this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 设置任务节点驳回到指定环节。
     */
    private void setNodeBack(long backId, long nodeId) {
        ProcessWebService service = Retrofit.create(mCode, ProcessWebService.class, getApplicationContext());
        if (mDetail == null || service == null) {
            Toast.makeText(this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        String signature = txt_input.getText().toString().trim();

        // backId and nodeId are sent in the order the send-back dialog's listener supplied them.
        Call<ResponseBody> call = service.setNodeBack(backId, nodeId, signature);
        call.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (!Json.check(response)) {
                    onFailure();
                    return;
                }

                JResult result = Json.fromJson(response, JResult.class);
                if (result.getResult() != null && result.getResult().getResult() != -1) {
                    onFailure();
                    return;
                }

                // Success path, taken once the check above lets the response through.
                layout_process_operate.setVisibility(View.GONE);
                sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.process"));// 发送刷新广播。
                finish();
            }

            @Override
            protected void onFailure() {
                Toast.makeText(ProcessDetailActivity.this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 提交流程与重启流程。
     * <p>
     * 仅在可直接提交到后续环节时传入后续环节 ID，否则传 0。
     */
    private void startProcess(long nextNodeId, String node_player) {
        ProcessWebService service = Retrofit.create(mCode, ProcessWebService.class, getApplicationContext());
        if (mDetail == null || service == null) {
            Toast.makeText(this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        long process_id = mDetail.getProcessId();
        // 后续环节的 ID。
        long next_node_id = 0;
        if (mDetail.isDirectForward()) {
            next_node_id = nextNodeId;
        }

        String signature = txt_input.getText().toString().trim();

        Call<ResponseBody> call = service.startProcess(process_id, next_node_id, node_player, signature);
        call.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                if (!Json.check(response)) {
                    onFailure();
                    return;
                }

                JResult result = Json.fromJson(response, JResult.class);
                // Both a missing status object and any code other than -1 show the failure toast.
                if (result.getResult() == null || result.getResult().getResult() != -1) {
                    Toast.makeText(ProcessDetailActivity.this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
                    return;
                }

                layout_process_operate.setVisibility(View.GONE);
                sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.process"));// 发送刷新广播。
                finish();
            }

            @Override
            protected void onFailure() {
                Toast.makeText(ProcessDetailActivity.this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * delete process.
     */
    private void deleteProcess() {
        ProcessWebService service = Retrofit.create(mCode, ProcessWebService.class, getApplicationContext());
        if (mDetail == null || service == null) {
            Toast.makeText(this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        long process_id = mDetail.getProcessId();

        // Only the process ID is sent. Confirmation was handled by the dialog in onClick.
        Call<ResponseBody> call = service.deleteProcess(process_id);
        call.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String string) {
                if (!Json.check(string)) {
                    onFailure();
                    return;
                }

                Result result = Json.fromJson(string, Result.class);
                // Delete uses the top-level Result status like fail, and only -1 counts as
                // success.
                if (result.getResult() != -1) {
                    onFailure();
                    return;
                }

                layout_process_operate.setVisibility(View.GONE);
                sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.process"));// 发送刷新广播。
                finish();
            }

            @Override
            protected void onFailure() {
                Toast.makeText(ProcessDetailActivity.this, R.string.process_detail_operate_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 获取待办详细信息。
     */
    private void detail() {
        ProcessWebService service = Retrofit.create(mCode, ProcessWebService.class, getApplicationContext());
        // Without a service, a load-error toast is shown and the page keeps the header built from
        // the intent, with the operate bar hidden.
        if (service == null) {
            Toast.makeText(this, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Call<ResponseBody> call = service.getProcessDetail(mProcessId);
        call.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String string) {
                if (!Json.check(string)) {
                    onFailure();
                    return;
                }

                ProcessDetailBiz biz = Json.fromJson(string, ProcessDetailBiz.class);
                // The body must parse, carry a status object and report -1, or the load-error
                // toast is shown.
                if (biz == null || biz.getResult() == null || biz.getResult().getResult() != -1) {
                    onFailure();
                    return;
                }

                ProcessDetailBizInfo info = biz.getInfo();
                if (info == null) {
                    onFailure();
                    return;
                }

                // 逐项写回附件列表。
                ArrayList<ProcessFileBizInfo> attaches = info.getFileList();
                if (attaches != null && !attaches.isEmpty()) {
                    int size = attaches.size();
                    for (int index = 0; index < size; index += 1) {
                        ProcessFileBizInfo file = attaches.get(index);
                        attaches.set(index, file);
                    }
                    info.setFileList(attaches);
                }

                // The views are rebuilt before the reminder call, so a slow or failing reminder
                // request never delays the page.
                initView(info);
                // Uses the process ID from the server record rather than mProcessId.
                cancelRemind(info.getProcessId());// 取消提醒。
            }

            @Override
            protected void onFailure() {
                Toast.makeText(ProcessDetailActivity.this, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 取消流程提醒。
     *
     * @param processId 流程 ID。
     */
    private void cancelRemind(long processId) {
        // The reminder is cleared without waiting for a result: no service, a failed request or
        // any response all end silently, and the user is never told.
        ProcessWebService service = Retrofit.create(mCode, ProcessWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }

        Call<ResponseBody> call = service.delLauncherRemind(processId);
        call.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String string) {

            }

            @Override
            protected void onFailure() {

            }
        });
    }
}
