package com.bradarel.activity.files;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.adapter.DocAdapter;
import com.bradarel.model.BaseBizExList;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.testing.MiddleSession;
import com.bradarel.testing.StartFixture;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.DocService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.InfraCalls;

/**
 * A folder's files by category. After the program's sign-in and the middle generation's
 * own (its server store and KeepAliveLogin), ClassViewActivity is started as its host starts it,
 * with the folder's id and the items the host listed (DocService.getSubItemList); each category
 * tab lists its files, pictures fetch their thumbnails (PreviewService.thumbnail), a category with
 * nothing in it says so, a reload of the folder brings in what was added on the server, and the
 * files selected in edit mode go to the folder picker to be copied.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassViewTest {

    static final String CLASS_VIEW = "com.bradarel.activity.files.ClassViewActivity";

    @Test
    public void listsTheFolderByCategory() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            long folder = InfraCalls.addFolder(app.server, app.user, -2, "Mixed");
            for (String name : new String[]{"report.docx", "budget.xlsx", "photo.jpg", "scan.png",
                    "clip.mp4", "song.mp3", "notes.zip"}) {
                InfraCalls.addFile(app.server, app.user, folder, name, name.getBytes(StandardCharsets.UTF_8));
            }
            InfraCalls.addFolder(app.server, app.user, folder, "Archive");
            MiddleSession.signIn(app);
            Context context = app.context();

            Intent intent = new Intent();
            intent.setClassName(context, CLASS_VIEW);
            intent.putExtra("_id", folder);
            intent.putParcelableArrayListExtra("_data", subItems(context, folder));
            FragmentActivity view = (FragmentActivity) app.open(intent);
            app.settle();

            shows(app, view, "DOC", "budget.xlsx", "report.docx");

            app.click(R.id.tv_pic);
            app.waitFor(() -> count(view, "PIC") == 2, "the two pictures");
            app.waitFor(() -> app.server.requests().stream().filter(r -> r.contains("thumbnail")).count() >= 2,
                    "the pictures' thumbnails");

            app.click(R.id.tv_video);
            shows(app, view, "VIDEO", "clip.mp4", "song.mp3");

            app.click(R.id.tv_other);
            shows(app, view, "OTHER", "notes.zip");

            // nothing of the design kind in the folder (the sub-folder is no file)
            app.click(R.id.tv_design);
            app.waitFor(() -> fragment(view, "DESIGN") != null && fragment(view, "DESIGN").getView() != null,
                    "the design tab");
            TextView empty = fragment(view, "DESIGN").getView().findViewById(R.id.tv_empty);
            app.waitFor(() -> empty.getVisibility() == View.VISIBLE, "the design tab's empty text");
            assertEquals(0, count(view, "DESIGN"));
            assertEquals(context.getString(R.string.doc_class_view_empty), empty.getText().toString());

            // the folder reloaded (as a pull on the list does): a drawing added on the server shows
            InfraCalls.addFile(app.server, app.user, folder, "poster.psd", new byte[]{1, 2, 3});
            ((ClassViewActivity) view).load(folder);
            shows(app, view, "DESIGN", "poster.psd");
            assertEquals(View.GONE, empty.getVisibility());
            shows(app, view, "DOC", "budget.xlsx", "report.docx");

            // the documents all selected in edit mode go to the folder picker to be copied
            app.click(R.id.tv_doc);
            Fragment docs = fragment(view, "DOC");
            app.press(((RecyclerView) docs.getView().findViewById(R.id.list)).getChildAt(0));
            app.tap(docs.getView().findViewById(R.id.tv_edit_all));
            app.tap(docs.getView().findViewById(R.id.tv_copy));
            Intent picker = app.waitForScreen("com.bradarel.activity.browser.DocBrowserActivity").getIntent();
            assertEquals(3, picker.getIntExtra("data_operate", 0));
            List<Long> files = new ArrayList<>();
            for (long id : picker.getLongArrayExtra("data_list_file")) files.add(id);
            Collections.sort(files);
            List<Long> ids = new ArrayList<>();
            for (BaseBizExInfo info : ((DocAdapter) adapter(view, "DOC")).list()) ids.add(info.getFid());
            Collections.sort(ids);
            assertEquals(2, ids.size());
            assertEquals(ids, files);
        }
    }

    /** The folder's items as the host lists them. */
    private static ArrayList<BaseBizExInfo> subItems(Context context, long folder) throws Exception {
        DocService service = Retrofit.create(Servers.code(context), DocService.class, context);
        String json = service.getSubItemList(folder).execute().body().string();
        BaseBizExList list = Json.fromJson(json, BaseBizExList.class);
        assertEquals(-1, list.getResult().getResult());
        return list.getList();
    }

    private static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static RecyclerView.Adapter<?> adapter(FragmentActivity activity, String tag) {
        Fragment f = fragment(activity, tag);
        if (f == null || f.getView() == null) return null;
        return ((RecyclerView) f.getView().findViewById(R.id.list)).getAdapter();
    }

    private static int count(FragmentActivity activity, String tag) {
        RecyclerView.Adapter<?> adapter = adapter(activity, tag);
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /** Waits until the list tab shows these names (in any order). */
    private static void shows(StartFixture app, FragmentActivity activity, String tag, String... expected) {
        List<String> want = new ArrayList<>(Arrays.asList(expected));
        Collections.sort(want);
        app.waitFor(() -> want.equals(names(activity, tag)), "the tab " + tag + " listing " + want);
    }

    private static List<String> names(FragmentActivity activity, String tag) {
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = adapter(activity, tag);
        if (!(adapter instanceof DocAdapter)) return names;
        for (BaseBizExInfo info : ((DocAdapter) adapter).list()) names.add(info.getfName());
        Collections.sort(names);
        return names;
    }
}
