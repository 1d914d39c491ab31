/*
 * Builds the works tab of the main screen: a set of feature entries whose visibility comes from
 * settings, each able to show a red dot for pending items. onCreateView binds the views.
 * onActivityCreated hides disabled entries, sets titles and wires clicks. Each onResume calls
 * onRefresh, which runs one loader per entry; a loader clears its dot, asks the local database or
 * the web services, and shows the dot when items are found. updateTab folds all dot states into
 * one flag for the hosting activity, and broadcasts reaching onReceive rerun single loaders.
 */
package com.bradarel.activity.main;

import okhttp3.ResponseBody;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.utils.FolderNameUtils;
import com.bradarel.activity.works.AuthorizeListActivity;
import com.bradarel.activity.works.DocNotifyListActivity;
import com.bradarel.activity.works.EditLockActivity;
import com.bradarel.activity.works.EmailActivity;
import com.bradarel.activity.works.ExchangeListActivity;
import com.bradarel.activity.works.InterestActivity;
import com.bradarel.activity.works.ProcessListActivity;
import com.bradarel.activity.works.ShareLinkMineActivity;
import com.bradarel.activity.works.SigningListActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.AuthorizationWebService;
import com.bradarel.core.http.api.DocNotifyWebService;
import com.bradarel.core.http.api.ExchangeWebService;
import com.bradarel.core.http.api.ProcessWebService;
import com.bradarel.core.http.api.SigningWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.dao.SQLite;
import com.bradarel.model.AuthorizationList;
import com.bradarel.model.DocNotifyListItemBizResult;
import com.bradarel.model.ExchangeAuditListResult;
import com.bradarel.model.ExchangePreLaunchResult;
import com.bradarel.model.ProcessBiz;
import com.bradarel.model.SigningListResult;
import com.bradarel.model.param.ExchangeListParamInfo;
import com.bradarel.model.param.SigningListParamInfo;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.SettingsUtils;

import java.util.List;

import retrofit2.Call;

/**
 * One click listener serves all nine entries; onClick tells them apart by view id.
 */
public class WorksFragment extends AppCompatFragment implements View.OnClickListener {
    /**
     * Entry rows. Their visibility is set once in onActivityCreated from settings, and every
     * loader checks it before doing any work.
     */
    private LinearLayout layout_main_lock;
    private LinearLayout layout_main_process;
    private LinearLayout layout_main_notify;
    private LinearLayout layout_main_interest;
    private LinearLayout layout_main_email;
    private LinearLayout layout_main_link;
    private LinearLayout layout_main_authorize;
    private LinearLayout layout_main_signing;
    private LinearLayout layout_main_exchange;
    /**
     * Titles of three entries whose text comes from FolderNameUtils instead of the layout.
     */
    private TextView tv_main_interest;
    private TextView tv_main_link;
    private TextView tv_main_exchange;

    /**
     * Red dots, one per entry that can show pending work; email and link have none. updateTab
     * reads their visibility as the only record of which entries have pending work.
     */
    private ImageView iv_main_lock_red;
    private ImageView iv_main_process_red;
    private ImageView iv_main_authorize_red;
    private ImageView iv_main_notify_red;
    private ImageView iv_main_interest_red;
    private ImageView iv_main_signing_red;
    private ImageView iv_main_exchange_red;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, as a fragment's view must be; the fragment
        // manager adds it itself.
        View view = inflater.inflate(R.layout.f_work, container, false);

        layout_main_lock = (LinearLayout) view.findViewById(R.id.layout_main_lock);
        layout_main_process = (LinearLayout) view.findViewById(R.id.layout_main_process);
        layout_main_notify = (LinearLayout) view.findViewById(R.id.layout_main_notify);
        layout_main_interest = (LinearLayout) view.findViewById(R.id.layout_main_interest);
        layout_main_email = (LinearLayout) view.findViewById(R.id.layout_main_email);
        layout_main_link = (LinearLayout) view.findViewById(R.id.layout_main_link);
        layout_main_authorize = (LinearLayout) view.findViewById(R.id.layout_main_authorize);
        layout_main_signing = (LinearLayout) view.findViewById(R.id.layout_main_signing);
        layout_main_exchange = (LinearLayout) view.findViewById(R.id.layout_main_exchange);

        tv_main_interest = (TextView) view.findViewById(R.id.tv_main_interest);
        tv_main_link = (TextView) view.findViewById(R.id.tv_main_link);
        tv_main_exchange = (TextView) view.findViewById(R.id.tv_main_exchange);


        iv_main_lock_red = (ImageView) view.findViewById(R.id.iv_main_lock_red);
        iv_main_process_red = (ImageView) view.findViewById(R.id.iv_main_process_red);
        iv_main_notify_red = (ImageView) view.findViewById(R.id.iv_main_notify_red);
        iv_main_interest_red = (ImageView) view.findViewById(R.id.iv_main_interest_red);
        iv_main_authorize_red = (ImageView) view.findViewById(R.id.iv_main_authorize_red);
        iv_main_signing_red = (ImageView) view.findViewById(R.id.iv_main_signing_red);
        iv_main_exchange_red = (ImageView) view.findViewById(R.id.iv_main_exchange_red);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Edit lock is the only switch that also takes the current connection's code; the other
        // eight read settings through mActivity alone.
        boolean isSupportEditLock = SettingsUtils.isEditOn(Preferences.Connect.code(mActivity), mActivity);
        layout_main_lock.setVisibility(isSupportEditLock ? View.VISIBLE : View.GONE);

        boolean isWorkflowOn = SettingsUtils.isProcessOn(mActivity);
        layout_main_process.setVisibility(isWorkflowOn ? View.VISIBLE : View.GONE);

        boolean isSupportNotify = SettingsUtils.isNotifyOn(mActivity);
        layout_main_notify.setVisibility(isSupportNotify ? View.VISIBLE : View.GONE);

        boolean isSupportInterest = SettingsUtils.isInterestOn(mActivity);
        layout_main_interest.setVisibility(isSupportInterest ? View.VISIBLE : View.GONE);

        boolean isSupportEmail = SettingsUtils.isEmailOn(mActivity);
        layout_main_email.setVisibility(isSupportEmail ? View.VISIBLE : View.GONE);

        boolean isSupportLink = SettingsUtils.isExternalOn(mActivity);
        layout_main_link.setVisibility(isSupportLink ? View.VISIBLE : View.GONE);

        boolean isSupportAuthorize = SettingsUtils.isAuthorizationApplyOn(mActivity);
        layout_main_authorize.setVisibility(isSupportAuthorize ? View.VISIBLE : View.GONE);

        boolean isSupportSigning = SettingsUtils.isEnableSigning(mActivity);
        layout_main_signing.setVisibility(isSupportSigning ? View.VISIBLE : View.GONE);

        boolean isSupportExchange = SettingsUtils.isEnableExchangeFile(mActivity);
        layout_main_exchange.setVisibility(isSupportExchange ? View.VISIBLE : View.GONE);


        // Titles are set in code so these three entries show whatever names FolderNameUtils
        // returns rather than fixed layout text.
        tv_main_interest.setText(FolderNameUtils.interest(mActivity));
        tv_main_link.setText(FolderNameUtils.link(mActivity));
        tv_main_exchange.setText(FolderNameUtils.exchange(mActivity));


        // All dots start hidden; onResume, which runs after this, lets the loaders turn on those
        // with pending work. No loader touches the interest dot, which only the interest broadcast
        // can turn on.
        iv_main_lock_red.setVisibility(View.GONE);
        iv_main_process_red.setVisibility(View.GONE);
        iv_main_notify_red.setVisibility(View.GONE);
        iv_main_interest_red.setVisibility(View.GONE);
        iv_main_authorize_red.setVisibility(View.GONE);
        iv_main_signing_red.setVisibility(View.GONE);
        iv_main_exchange_red.setVisibility(View.GONE);


        // Listeners go on all nine rows. A GONE row receives no taps, so hidden entries need no
        // extra check here.
        layout_main_lock.setOnClickListener(this);
        layout_main_process.setOnClickListener(this);
        layout_main_notify.setOnClickListener(this);
        layout_main_interest.setOnClickListener(this);
        layout_main_email.setOnClickListener(this);
        layout_main_link.setOnClickListener(this);
        layout_main_authorize.setOnClickListener(this);
        layout_main_signing.setOnClickListener(this);
        layout_main_exchange.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume makes the dots reflect work done in the activities opened
        // from onClick once the user comes back.
        onRefresh();
    }

    @Override
    public void onClick(View v) {
        // Each branch opens the matching activity and, for most, clears the notification with the
        // id it passes; link and exchange clear none. Returning after a match stops later ids from
        // being compared.
        int id = v.getId();
        if (id == R.id.layout_main_lock) {
            startActivity(new Intent(mActivity, EditLockActivity.class));
            NotificationUtils.clear(mActivity, 3);
            return;
        }

        if (id == R.id.layout_main_process) {
            startActivity(new Intent(mActivity, ProcessListActivity.class));
            NotificationUtils.clear(mActivity, 4);
            return;
        }

        if (id == R.id.layout_main_notify) {
            startActivity(new Intent(mActivity, DocNotifyListActivity.class));
            NotificationUtils.clear(mActivity, 6);
            return;
        }

        // Interest has no loader, so its dot is cleared here directly and updateTab is called at
        // once to pass the change on to the host.
        if (id == R.id.layout_main_interest) {
            startActivity(new Intent(mActivity, InterestActivity.class));
            NotificationUtils.clear(mActivity, 8);
            iv_main_interest_red.setVisibility(View.GONE);
            updateTab();
            return;
        }

        if (id == R.id.layout_main_email) {
            startActivity(new Intent(mActivity, EmailActivity.class));
            NotificationUtils.clear(mActivity, 7);
            return;
        }

        if (id == R.id.layout_main_link) {
            startActivity(new Intent(mActivity, ShareLinkMineActivity.class));
            return;
        }

        if (id == R.id.layout_main_authorize) {
            startActivity(new Intent(mActivity, AuthorizeListActivity.class));
            NotificationUtils.clear(mActivity, 5);
            return;
        }

        if (id == R.id.layout_main_signing) {
            startActivity(new Intent(mActivity, SigningListActivity.class));
            NotificationUtils.clear(mActivity, 9);
            return;
        }

        if (id == R.id.layout_main_exchange) {
            startActivity(new Intent(mActivity, ExchangeListActivity.class));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // Each refresh action reruns just one loader instead of onRefresh, leaving the other dots
        // as they are. action must be non-null, since equals is called on it.
        if (action.equals("com.bradarel.broadcast.action.refresh.edit.lock")) {
            loadEditLock();
            return;
        }

        if (action.equals("com.bradarel.broadcast.action.refresh.process")) {
            loadProcess();
            return;
        }

        if (action.equals("com.bradarel.broadcast.action.refresh.authorize")) {
            loadAuthorize();
            return;
        }

        if (action.equals("com.bradarel.broadcast.action.refresh.doc.notify")) {
            loadDocNotify();
            return;
        }

        if (action.equals("com.bradarel.broadcast.action.refresh.doc.signing")) {
            loadSigning();
            return;
        }

        if (action.equals("com.bradarel.broadcast.action.refresh.exchange.rule")) {
            loadExchange();
            return;
        }

        // The interest dot follows the broadcast alone: the interest_cancel extra, false when
        // absent, hides it when true and shows it otherwise. An intent without the extra therefore
        // shows the dot.
        if (action.equals("com.bradarel.broadcast.action.refresh.doc.interest")) {
            boolean cancel = intent.getBooleanExtra("interest_cancel", false);
            iv_main_interest_red.setVisibility(cancel ? View.GONE : View.VISIBLE);
            updateTab();
        }
    }

    private void onRefresh() {
        // Every loader uses mActivity for settings, the database or requests, so none is started
        // once the fragment is detached.
        if (isDetached()) return;

        // Interest is not listed because its dot changes only through broadcasts and clicks.
        loadEditLock();
        loadProcess();
        loadAuthorize();
        loadDocNotify();
        loadSigning();
        loadExchange();
    }

    private void updateTab() {
        // Dot visibility is the only state read here, so a loader must set its dot before calling
        // this. With only the signing dot visible, hasWorks is true; with every dot hidden it is
        // false.
        boolean isLockRed = iv_main_lock_red.getVisibility() == View.VISIBLE;
        boolean isProcessRed = iv_main_process_red.getVisibility() == View.VISIBLE;
        boolean isAuthorizeRed = iv_main_authorize_red.getVisibility() == View.VISIBLE;
        boolean isNotifyRed = iv_main_notify_red.getVisibility() == View.VISIBLE;
        boolean isInterestRed = iv_main_interest_red.getVisibility() == View.VISIBLE;
        boolean isSigningRed = iv_main_signing_red.getVisibility() == View.VISIBLE;
        boolean isExchangeRed = iv_main_exchange_red.getVisibility() == View.VISIBLE;

        // Only a host implementing OnTabPushListener is told; for any other host the computed flag
        // is not passed on.
        if (mActivity instanceof OnTabPushListener) {
            boolean hasWorks = isLockRed || isProcessRed || isAuthorizeRed || isNotifyRed || isInterestRed || isSigningRed || isExchangeRed;
            ((OnTabPushListener) mActivity).onWorks(hasWorks);
        }
    }

    private synchronized void loadEditLock() {
        // A hidden entry is never queried, so its dot keeps the GONE state given in
        // onActivityCreated.
        if (layout_main_lock.getVisibility() == View.GONE) return;

        iv_main_lock_red.setVisibility(View.GONE);

        // Counted in the local database, so this loader finishes before returning: a count of 3
        // shows the dot, a count of 0 hides it.
        int editLockNumber = SQLite.instance(mActivity).getEditLockDao().count();
        iv_main_lock_red.setVisibility(editLockNumber > 0 ? View.VISIBLE : View.GONE);
        updateTab();
    }

    private synchronized void loadProcess() {
        if (layout_main_process.getVisibility() == View.GONE) return;

        // Cleared before any request so only this round's answers can show it. Callbacks only ever
        // turn it on, so with two connections where one reports 2 items and the other none, the
        // dot ends visible.
        iv_main_process_red.setVisibility(View.GONE);

        // Every configured connection is asked, not just the current one; a connection whose
        // service Retrofit.create cannot build is skipped.
        List<ConnectInfo> connectList = Preferences.Connect.getConnectList(mActivity);
        for (final ConnectInfo connectInfo : connectList) {
            ProcessWebService processWebService = Retrofit.create(connectInfo.code, ProcessWebService.class, mActivity);
            if (processWebService == null) continue;

            // Sent with 0 and Integer.MAX_VALUE; only whether the returned list is empty is used.
            Call<ResponseBody> call = processWebService.getNotHandleProcessList(0, Integer.MAX_VALUE);
            call.enqueue(new StringCallback() {
                @Override
                protected void onResponse(String json) {
                    // A response that fails Json.check or parsing, or carries a result other than
                    // -1, goes to onFailure, which updates the tab without touching the dot.
                    if (!Json.check(json)) {
                        onFailure();
                        return;
                    }

                    ProcessBiz processBiz = Json.fromJson(json, ProcessBiz.class);
                    if (processBiz == null || processBiz.getResult().getResult() != -1) {
                        onFailure();
                        return;
                    }

                    if (processBiz.getList().size() > 0) {
                        iv_main_process_red.setVisibility(View.VISIBLE);
                    }

                    updateTab();
                }

                // Still calls updateTab, so the host flag is recomputed after this connection
                // answers, with the dot as the other responses left it.
                @Override
                protected void onFailure() {
                    updateTab();
                }
            });
        }
    }

    private synchronized void loadAuthorize() {
        if (layout_main_authorize.getVisibility() == View.GONE) return;

        iv_main_authorize_red.setVisibility(View.GONE);

        // Same per-connection pattern as loadProcess: the dot is cleared once and then turned on
        // by any connection returning items.
        List<ConnectInfo> connectList = Preferences.Connect.getConnectList(mActivity);
        for (final ConnectInfo connectInfo : connectList) {
            AuthorizationWebService authorizationWebService = Retrofit.create(connectInfo.code, AuthorizationWebService.class, mActivity);
            if (authorizationWebService == null) continue;

            Call<ResponseBody> call = authorizationWebService.getNotHandleAuthorizationList();
            call.enqueue(new StringCallback() {
                @Override
                protected void onResponse(String json) {
                    if (!Json.check(json)) {
                        onFailure();
                        return;
                    }

                    AuthorizationList authorizationList = Json.fromJson(json, AuthorizationList.class);
                    if (authorizationList == null || authorizationList.getResult().getResult() != -1) {
                        onFailure();
                        return;
                    }

                    // A null list counts as zero items, so such a response leaves the dot
                    // unchanged while still updating the tab.
                    int authorizeNumber = authorizationList.getList() != null ? authorizationList.getList().size() : 0;
                    if (authorizeNumber > 0) {
                        iv_main_authorize_red.setVisibility(View.VISIBLE);
                    }

                    updateTab();
                }

                @Override
                protected void onFailure() {
                    updateTab();
                }
            });
        }
    }

    private synchronized void loadDocNotify() {
        if (layout_main_notify.getVisibility() == View.GONE) return;

        // Cleared before the requests, so a dot from an earlier round does not survive if no
        // connection reports items now.
        iv_main_notify_red.setVisibility(View.GONE);

        List<ConnectInfo> connectList = Preferences.Connect.getConnectList(mActivity);
        for (final ConnectInfo connectInfo : connectList) {
            DocNotifyWebService docNotifyWebService = Retrofit.create(connectInfo.code, DocNotifyWebService.class, mActivity);
            if (docNotifyWebService == null) continue;

            // Called with 1, 0, 0 and an empty body; only the size of the returned item list
            // matters here.
            Call<ResponseBody> call = docNotifyWebService.getMyNotifyDetailList(1, 0, 0, Retrofit.body(""));
            call.enqueue(new StringCallback() {
                @Override
                protected void onResponse(String json) {
                    if (!Json.check(json)) {
                        onFailure();
                        return;
                    }

                    DocNotifyListItemBizResult bizResult = Json.fromJson(json, DocNotifyListItemBizResult.class);
                    // Any result other than -1 is handled through onFailure, leaving the dot
                    // unchanged.
                    if (bizResult.getResult() != -1) {
                        onFailure();
                        return;
                    }

                    // A null item list counts as zero; with, say, 2 items the dot is shown.
                    int docNotifyNumber = bizResult.getData().getItemList() != null ? bizResult.getData().getItemList().size() : 0;
                    if (docNotifyNumber > 0) {
                        iv_main_notify_red.setVisibility(View.VISIBLE);
                    }

                    updateTab();
                }

                @Override
                protected void onFailure() {
                    updateTab();
                }
            });
        }
    }

    private synchronized void loadSigning() {
        if (layout_main_signing.getVisibility() == View.GONE) return;

        iv_main_signing_red.setVisibility(View.GONE);

        // One parameter object, built before the loop, is sent to every connection: signingState
        // 1, an empty keyword, from and rows both 0.
        SigningListParamInfo paramInfo = new SigningListParamInfo();
        paramInfo.from = 0;
        paramInfo.rows = 0;
        paramInfo.keyword = "";
        paramInfo.signingState = 1;
        List<ConnectInfo> connectList = Preferences.Connect.getConnectList(mActivity);
        for (final ConnectInfo connectInfo : connectList) {
            SigningWebService signingWebService = Retrofit.create(connectInfo.code, SigningWebService.class, mActivity);
            if (signingWebService == null) continue;

            Call<ResponseBody> call = signingWebService.getSigningActivityList(Retrofit.body(paramInfo));
            call.enqueue(new StringCallback() {
                @Override
                protected void onResponse(String json) {
                    if (!Json.check(json)) {
                        onFailure();
                        return;
                    }

                    SigningListResult signingListResult = Json.fromJson(json, SigningListResult.class);
                    if (signingListResult.result != -1) {
                        onFailure();
                        return;
                    }

                    // A null data list counts as zero, so the dot only shows when at least one
                    // entry comes back.
                    int signingNumber = signingListResult.data != null ? signingListResult.data.size() : 0;
                    if (signingNumber > 0) {
                        iv_main_signing_red.setVisibility(View.VISIBLE);
                    }

                    updateTab();
                }

                @Override
                protected void onFailure() {
                    updateTab();
                }
            });
        }
    }

    private synchronized void loadExchange() {
        if (layout_main_exchange.getVisibility() == View.GONE) return;

        iv_main_exchange_red.setVisibility(View.GONE);

        // Unlike the other remote loaders, only the current connection is asked, and both requests
        // below go through its one service.
        final String code = Preferences.Connect.code(mActivity);
        ExchangeWebService exchangeWebService = Retrofit.create(code, ExchangeWebService.class, mActivity);
        if (exchangeWebService == null) return;
        // This first request never touches the dot or the tab; it only stores its parsed result
        // through Preferences.Basic.
        Call<ResponseBody> exchangeListCall = exchangeWebService.getAllowApplyDocIdList();
        exchangeListCall.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String json) {
                if (!Json.check(json)) {
                    onFailure();
                    return;
                }

                ExchangePreLaunchResult exchangeListResult = Json.fromJson(json, ExchangePreLaunchResult.class);
                // Stamps the stored result with the connection code captured before the request
                // was sent.
                exchangeListResult.code = code;
                Preferences.Basic.setExchangeList(exchangeListResult, mActivity);
            }

            @Override
            protected void onFailure() {
            }
        });

        // The audit list is asked for status 1 from row 0 with Integer.MAX_VALUE rows, and its
        // item count drives the dot.
        ExchangeListParamInfo paramInfo = new ExchangeListParamInfo();
        paramInfo.from = 0;
        paramInfo.rows = Integer.MAX_VALUE;
        paramInfo.itemName = null;
        paramInfo.status = 1;
        Call<ResponseBody> call = exchangeWebService.getExchangeAuditList(Retrofit.body(paramInfo));
        call.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String json) {
                // An unreadable response or a result other than -1 simply returns; the dot stays
                // hidden from the clearing above, and updateTab is not called on these paths.
                if (!Json.check(json)) {
                    return;
                }

                ExchangeAuditListResult exchangeAuditListResult = Json.fromJson(json, ExchangeAuditListResult.class);
                if (exchangeAuditListResult.result != -1) {
                    return;
                }

                // A null itemList counts as zero; with 4 items the dot shows.
                int signingNumber = exchangeAuditListResult.data.itemList != null ? exchangeAuditListResult.data.itemList.size() : 0;
                if (signingNumber > 0) {
                    iv_main_exchange_red.setVisibility(View.VISIBLE);
                }

                updateTab();
            }

            // A request that ends in onFailure still recomputes the host flag, with this entry's
            // dot left hidden.
            @Override
            protected void onFailure() {
                updateTab();
            }
        });
    }
}
