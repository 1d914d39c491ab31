package com.bradarel.activity.base;

import com.bradarel.activity.AppCompatActivity;

import java.util.ArrayList;

/**
 * The middle generation's base screen: activity.AppCompatActivity, whose broadcast actions come from
 * onFilters() and makeReceiverActions() (the subclasses override either one).
 */
public class ClouDocActivity extends AppCompatActivity {

    /** @return the broadcast actions this screen receives in onReceive(Intent, String), or null. */
    protected ArrayList<String> onFilters() {
        return null;
    }

    /** @return more broadcast actions this screen receives in onReceive(Intent, String), or null. */
    protected ArrayList<String> makeReceiverActions() {
        return null;
    }

    @Override protected ReceiveInfo onReceiveInfo() {
        ArrayList<String> actions = new ArrayList<>();
        ArrayList<String> filters = this.onFilters();
        if (filters != null) actions.addAll(filters);
        ArrayList<String> receiverActions = this.makeReceiverActions();
        if (receiverActions != null) actions.addAll(receiverActions);
        return ReceiveInfo.get(actions.toArray(new String[0]));
    }
}
