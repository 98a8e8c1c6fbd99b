/*
 * Checks the snapshot screen of build-01 against the snapshot tree the server holds. The rows list
 * the tree's snapshots, a tapped row flips to its details where it can be reverted to or deleted,
 * and the screen can take a new snapshot or delete all of them through confirmation dialogs.
 * snapshot and find read the server's tree directly, so each change made in the app is checked on
 * the server as well as in the list.
 */
package com.daldatix.android.aVMControl;

import static com.daldatix.android.aVMControl.AppDriver.finishTasks;
import static com.daldatix.android.aVMControl.AppDriver.openRow;
import static com.daldatix.android.aVMControl.AppDriver.rowTexts;
import static com.daldatix.android.aVMControl.AppDriver.tapRow;
import static com.daldatix.android.aVMControl.AppDriver.text;
import static com.daldatix.android.aVMControl.SystemControlActivityTest.press;
import static com.daldatix.android.aVMControl.SystemControlActivityTest.vm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.vmware.vim25.VirtualMachineSnapshotTree;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The snapshots of a VM. */
@RunWith(RobolectricTestRunner.class)
public class SystemSnapshotsActivityTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void listsTheTreeAndShowsRevertsAndDeletesASnapshot() throws Exception {
        Activity snapshots = openRow(app.connectAndOpenPage("vms", "build-01"), R.id.system_control_snapshots_row_text);
        ListView list = (ListView) snapshots.findViewById(R.id.vms_snapshots_list);
        assertEquals(Arrays.asList("Base install", "Toolchain", "Before upgrade", "Experiment"),
                rowTexts(list, android.R.id.text1));

        // Row 1 is Toolchain, taken from the list checked above.
        tapRow(list, 1);
        ViewFlipper flipper = (ViewFlipper) snapshots.findViewById(R.id.vms_snapshots_flipper);
        assertSame(snapshots.findViewById(R.id.vms_snapshots_snapshot_details), flipper.getCurrentView());
        assertEquals("Toolchain", text(snapshots, R.id.vms_snapshot_selected_vms_snapshot_name));
        assertEquals("GCC and build tools", text(snapshots, R.id.vms_snapshot_selected_vms_snapshot_description));
        // Reverts to the shown snapshot; the checks follow finishTasks.
        snapshots.findViewById(R.id.vms_snapshot_invoke_selected_vms_snapshot).performClick();
        finishTasks();
        // Compares managed-object values: after the revert, the VM's current snapshot is
        // Toolchain.
        assertEquals(snapshot("Toolchain").getSnapshot().get_value(),
                vm("build-01").getSnapshot().getCurrentSnapshot().get_value());

        // After the revert the screen is back on the list, so the next row can be tapped.
        assertSame(snapshots.findViewById(R.id.vms_snapshots_list_view), flipper.getCurrentView());
        tapRow(list, 3);
        // Deleting one snapshot needs no confirming dialog, unlike deleting all of them below.
        snapshots.findViewById(R.id.vms_snapshot_delete_selected_vms_snapshot).performClick();
        finishTasks();
        assertEquals(Arrays.asList("Base install", "Toolchain", "Before upgrade"), rowTexts(list, android.R.id.text1));
        // snapshot returns null once no node in the tree has that name.
        assertNull(snapshot("Experiment"));
    }

    @Test
    public void takesASnapshotAndDeletesAllAfterConfirming() throws Exception {
        Activity snapshots = openRow(app.connectAndOpenPage("vms", "build-01"), R.id.system_control_snapshots_row_text);
        ListView list = (ListView) snapshots.findViewById(R.id.vms_snapshots_list);

        snapshots.findViewById(R.id.vms_snapshots_take_snapshot_button).performClick();
        // The dialog that the take button has just opened.
        AlertDialog take = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) take.findViewById(R.id.vms_take_snapshot_name)).setText("Nightly");
        ((EditText) take.findViewById(R.id.vms_take_snapshot_description)).setText("Before the nightly build");
        // press taps the dialog's positive button to start the take.
        press(take, DialogInterface.BUTTON_POSITIVE);
        // The new snapshot is a child of the current one, Before upgrade.
        assertEquals(Arrays.asList("Base install", "Toolchain", "Before upgrade", "Nightly", "Experiment"),
                rowTexts(list, android.R.id.text1));
        // The description typed into the dialog reaches the server's tree.
        assertEquals("Before the nightly build", snapshot("Nightly").getDescription());

        snapshots.findViewById(R.id.vms_snapshots_delete_all_button).performClick();
        // Confirms the delete-all dialog, and the list empties only after this.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        // With no snapshots left, the VM has no snapshot info at all, so getSnapshot is null
        // rather than an empty tree.
        assertNull(vm("build-01").getSnapshot());
    }

    /** The snapshot of build-01 with this name, as the server has it. */
    private static VirtualMachineSnapshotTree snapshot(String name) throws Exception {
        // Starts the search at the root snapshots of build-01's current snapshot info.
        return find(vm("build-01").getSnapshot().getRootSnapshotList(), name);
    }

    /**
     * Depth-first search: each node's name is tested before its children, and siblings are tried
     * in array order. Returns null for a null array or when no name matches, as for Experiment
     * after it is deleted.
     */
    private static VirtualMachineSnapshotTree find(VirtualMachineSnapshotTree[] trees, String name) {
        // The null check also stops at leaves, whose child list may be null.
        for (int i = 0; trees != null && i < trees.length; i++) {
            VirtualMachineSnapshotTree found =
                    trees[i].getName().equals(name) ? trees[i] : find(trees[i].getChildSnapshotList(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
