/*
 * Shared actions for the screen tests. start hosts the app, marks external storage as mounted,
 * launches the screen and takes the bound AudioService as player. The other helpers act on that
 * screen's RecyclerView rows, buttons, options menu, row context menus and dialogs. tap, click and
 * menu call run() after acting; select may skip it, so the services it starts stay queued for
 * started() to collect. stop unhosts after every test.
 */
package com.bravetra.faycelsghir;

import static com.bravetra.faycelsghir.StartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What a user does on a screen, for the screens' tests: the screen is started from its launcher
 * entry and hosted by StartScreen; Robolectric's shadows stand in for the device.
 */
abstract class ScreenTest {
    Activity screen;
    AudioService player;

    void start(Class<? extends Activity> type) throws Exception {
        host();
        ShadowEnvironment.setExternalStorageState("mounted");
        screen = launch(type.getName());
        // player is the AudioService the host holds as bound.
        player = (AudioService) bound.get(AudioService.class);
    }

    @After
    public void stop() {
        unhost();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int i) {
        rows(screen);
        // getChildAt counts only the attached children, so child i is row i only while the list is
        // scrolled to the top.
        return list().getChildAt(i);
    }

    String rowText(int i, int id) {
        View view = row(i).findViewById(id);
        // A view that is not VISIBLE reads as "", so tests can check that a state is hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    String cacheState(int i) {
        return rowText(i, R.id.row_cache_state);
    }

    AudioItem item(int i) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(i);
    }

    /** A tap on row i. */
    void tap(int i) throws Exception {
        row(i).performClick();
        run();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** The row's context menu, as a long press on it builds it. */
    ContextMenuBuilder rowMenu(int i) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the builder as a long press would, without a touch event.
        row(i).createContextMenu(menu);
        return menu;
    }

    List<Integer> groups(int i) {
        ContextMenuBuilder menu = rowMenu(i);
        List<Integer> groups = new ArrayList<>();
        // Group ids come in menu order; tests use the group as the action and the item id as the
        // row.
        for (int k = 0; k < menu.size(); k++)
            groups.add(menu.getItem(k).getGroupId());
        return groups;
    }

    /** Long press on row i, then its item of the group; the services it starts run unless told. */
    void select(int i, int group, boolean run) throws Exception {
        ContextMenuBuilder menu = rowMenu(i);
        for (int k = 0; k < menu.size(); k++) {
            MenuItem item = menu.getItem(k);
            if (item.getGroupId() == group) {
                // Each context item's id must equal the index of its row.
                assertEquals(i, item.getItemId());
                screen.onContextItemSelected(item);
                if (run)
                    run();
                return;
            }
        }
        // The failure message lists the groups the row did offer.
        throw new AssertionError("no item of group " + group + " in " + groups(i));
    }

    void select(int i, int group) throws Exception {
        select(i, group, true);
    }

    String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    String sent() {
        // Reads the text of the next started activity, the share intent.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    void canWriteSettings(boolean allowed) {
        // MODE_ALLOWED grants the write-settings op for this app and MODE_ERRORED refuses it.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    long fetched(String host) {
        // Counts recorded requests that begin with host, e.g. radio.example.com/7.html for
        // "radio.example.com".
        return requests.stream().filter(r -> r.startsWith(host)).count();
    }

    List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Drains the queue of started services, so a second call returns only services started
        // after the first.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            intents.add(intent);
        return intents;
    }
}
