package com.bradarel.activity.works;

import com.bradarel.activity.adapter.ProcessAdapter;
import com.bradarel.core.http.api.ProcessWebService;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Tab 2 of ProcessListActivity: the processes I took part in and have handled.
 */
public class ProcessDone extends ProcessLaunch {

    @Override
    protected int getTab() {
        return ProcessAdapter.STATE_DONE;
    }

    @Override
    protected Call<ResponseBody> list(ProcessWebService service) {
        return service.getInvolvedAndHandledProcessList(0, Integer.MAX_VALUE);
    }
}
