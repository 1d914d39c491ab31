/*
 * Handles a launch intent that opens a document by id: it checks the id, the stored server
 * connection and the login state, then passes the document to OpenDoc and finishes. When login is
 * missing it starts the login flow with REQUEST_CODE_DOC and stays open. onActivityResult then
 * reopens the document from the same launch extras.
 */
package com.bradarel.activity.assist;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bradarel.ClouDoc;
import com.bradarel.R;
import com.bradarel.activity.StartActivity;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.utils.OpenDoc;

public class AssistToShortcutActivity extends ClouDocActivity {

    static final int REQUEST_CODE_DOC = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (action == null) {
            finish();
            return;
        }

        // shortcut.
        if (action.equals(Intent.ACTION_CREATE_SHORTCUT)) {
            // Shortcut creation requests close at once without setting a result.
            finish();
            return;
        }

        // Any action other than the two checked here leaves the activity running without finishing
        // it.
        if (action.equals("com.bradarel.action.files.open")) {
            long id = intent.getLongExtra("data_id", 0);
            String name = intent.getStringExtra("data_name");
            String code = Servers.code(getApplicationContext());

            // 0 is the default for a missing data_id, so a launch without an id ends here.
            if (id == 0) {
                Toast.makeText(this, R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            if (Servers.getConnect(code, getApplicationContext()) == null) {
                startActivity(new Intent(getApplicationContext(), StartActivity.class));
                Toast.makeText(this, R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            boolean valid = AuthorizationConfig.valid(code, getApplicationContext());
            int userId = AuthorizationConfig.userId(getApplicationContext());
            if (!valid || userId == 0) {
                ClouDoc.loginCallback(this, REQUEST_CODE_DOC);
                Toast.makeText(this, R.string.toast_login_cookie_invalid, Toast.LENGTH_SHORT).show();
                // No finish here: the activity stays alive to receive the login result in
                // onActivityResult.
                return;
            }

            OpenDoc.openDoc(id, name, code, this);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The id and name are read again from the launch intent, not from the result data.
        Intent intent = getIntent();
        switch (requestCode) {
            case REQUEST_CODE_DOC:
                if (resultCode == RESULT_OK) {
                    long id = intent.getLongExtra("data_id", 0);
                    String name = intent.getStringExtra("data_name");
                    String code = Servers.code(getApplicationContext());
                    OpenDoc.openDoc(id, name, code, this);
                }
            // The matched case has no break and falls through, so the activity finishes after
            // every result, whether login succeeded or not.
            default:
                finish();
        }
    }
}
