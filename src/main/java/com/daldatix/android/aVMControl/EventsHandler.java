/*
 * Drives an events panel inside a parent activity, where a ViewFlipper switches between a list of
 * device events and a detail pane for one event. The constructor looks up every widget from the
 * parent's layout and installs a list adapter over an empty array. updateData later replaces that
 * array, but the list shows it only after displayView builds a new adapter. A row click calls
 * displayDetails, which fills the detail pane, remembers the event if it is an alarm, and flips
 * forward; displayList flips back. The acknowledge button acts on the last alarm shown and then
 * asks the parent to refresh.
 */
package com.daldatix.android.aVMControl;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMData.DeviceAlarm;
import com.daldatix.android.vmware.VMData.DeviceEvent;
import com.daldatix.android.vmware.VMError;
import com.vmware.vim25.ManagedObjectReference;

public class EventsHandler {

   /**
    * Starts as an empty array rather than null, so the adapter built in the constructor has a
    * valid array to read.
    */
   protected DeviceEvent[]          mData;
   private AbstractSystemActivity mParent;
   private ListView        mListWidget;
   private TextView        mTextWidget;
   private TextView        mDescriptionWidget;
   private View            mDescriptionRowWidget;
   private TextView        mTimeWidget;
   private View            mAcknowledgeRowWidget;
   private Button          mAcknowledgeButtonWidget;
   private TextView        mAcknowledgedWidget;
   /**
    * The alarm last shown in the detail pane, null until one is shown. It is not cleared when a
    * non-alarm event is shown, but the acknowledge row is hidden then.
    */
   private DeviceAlarm            mCurrentAlarm;
   private ViewFlipper     mEventFlipper;

   private static final String TAG = "AVMC.EventsHandler";

   public EventsHandler(AbstractSystemActivity parent) {
      Log.d(TAG, "EventHandler created.");
      mParent = parent;
      mData = new DeviceEvent[0];
      // Must be looked up before displayView runs, because displayView sets the adapter on this
      // widget.
      mListWidget = (ListView) parent.findViewById(com.daldatix.android.aVMControl.R.id.events_list_of_events);

      // Set up the list with an adapter that opens a single event when clicked
      displayView();
      mTextWidget = (TextView) parent
            .findViewById(com.daldatix.android.aVMControl.R.id.event_selected_event_title);
      mDescriptionWidget = (TextView) parent
            .findViewById(com.daldatix.android.aVMControl.R.id.event_selected_event_description);
      mDescriptionRowWidget = parent
            .findViewById(com.daldatix.android.aVMControl.R.id.event_selected_event_descripton_row);

      mTimeWidget = (TextView) parent
            .findViewById(com.daldatix.android.aVMControl.R.id.event_selected_event_time);
      mAcknowledgeRowWidget = parent
            .findViewById(com.daldatix.android.aVMControl.R.id.event_selected_event_acknowledge_row);
      mAcknowledgeButtonWidget = (Button) parent
            .findViewById(com.daldatix.android.aVMControl.R.id.event_selected_event_acknowledge);
      mAcknowledgedWidget = (TextView) parent
            .findViewById(com.daldatix.android.aVMControl.R.id.event_selected_event_acknowledged);

      mEventFlipper = (ViewFlipper) parent.findViewById(com.daldatix.android.aVMControl.R.id.events_flipper);

      mAcknowledgeButtonWidget.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v) {
            acknowledgeAlarm();
         }

      });
   }

   /**
    * True only when the flipper's current child is the list widget itself; any other child counts
    * as the details being shown.
    */
   protected boolean listDisplayed() {
      Log.d(TAG, "Display list.");
      return (mEventFlipper.getCurrentView() == mListWidget);
   }

   protected void displayDetails(DeviceEvent event) {

      Log.d(TAG, "Display details for: " + event.getIndex());

      mTextWidget.setText(event.getName());

      String description = event.getText();
      // An empty description hides the whole row, so no blank label is left in the pane.
      if (description != null && description.length() > 0) {
         mDescriptionWidget.setText(description);
         mDescriptionRowWidget.setVisibility(View.VISIBLE);
      } else {
         mDescriptionRowWidget.setVisibility(View.GONE);
      }
      mTimeWidget.setText(event.getTimeAsString());

      // This is an exact class comparison, so only objects whose runtime class is DeviceAlarm get
      // the acknowledge row.
      if (event.getClass() == DeviceAlarm.class) {
         DeviceAlarm alarm = (DeviceAlarm) event;
         mCurrentAlarm = alarm;
         mAcknowledgeRowWidget.setVisibility(View.VISIBLE);

         // Exactly one of the two is visible: the acknowledged label for alarms already
         // acknowledged, otherwise the button.
         if (alarm.getAck()) {
            mAcknowledgedWidget.setVisibility(View.VISIBLE);
            mAcknowledgeButtonWidget.setVisibility(View.GONE);
         } else {
            mAcknowledgedWidget.setVisibility(View.GONE);
            mAcknowledgeButtonWidget.setVisibility(View.VISIBLE);
         }
      } else {
         mAcknowledgeRowWidget.setVisibility(View.GONE);
      }
      // Moves from the list child to the detail child, so callers are expected to call this while
      // the list is showing.
      mEventFlipper.showNext();
   }

   protected void displayList() {
      Log.d(TAG, "Display event list.");
      // Flips back only when the details are showing, so repeated calls leave the list in place.
      if (listDisplayed() == false) {
         mEventFlipper.showPrevious();
      }
   }

   /**
    * A new adapter is built on each call because the adapter keeps the array it was given, and
    * updateData swaps mData for a new array.
    */
   public void displayView() {
      Log.d(TAG, "Display view: parent: " + mParent + " events: " + mData + " list: " + mListWidget);
      mListWidget.setAdapter(new EventsListAdapter(mParent, this, mData));
   }

   public void updateData(boolean isVM, ManagedObjectReference mor, VMError error) {
      Log.d(TAG, "Get data");
      // Failures are reported through error. The list is not refreshed here; displayView must be
      // called afterwards to show the new array.
      mData = VMData.getInstance().getEvents(mor, error);
      Log.d(TAG, "Done data");
   }

   /**
    * On failure the error text is shown in a dialog, but the parent is asked to refresh in both
    * cases.
    */
   private void acknowledgeAlarm() {
      if (mCurrentAlarm != null) {
         VMError error = new VMError();
         mCurrentAlarm.markAck(error);
         if (!error.success()) {
            new AlertDialog.Builder(mParent).setMessage(error.getDesc())
                  .setNeutralButton(android.R.string.cancel, null).show();
         }

         // Refresh the UI after acknowledging
         mParent.invokeRefershTask(true);
      }
   }
}
