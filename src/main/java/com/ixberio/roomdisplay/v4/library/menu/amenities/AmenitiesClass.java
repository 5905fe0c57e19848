/*
 * Fragment that shows the room's amenities menu and turns each configured amenity into a button
 * that opens a request popup. onCreateView inflates the layout, and onActivityCreated then reads
 * settings, builds one shared AmenitiesPopup and walks the amenity enum once: it hides disabled
 * rows, moves enabled equipment rows into freed slots and wires a click listener for each enabled
 * amenity. A click fills an AmenitiesMailInfo with the current event and room, hands it and the
 * mail transport's handler to the popup, and shows the popup. Amenities whose kind has no receiver
 * configured show only a not-available popup. onActivityCreated depends on _view having been set
 * by onCreateView.
 */
package com.ixberio.roomdisplay.v4.library.menu.amenities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.SmtpTransport;
import com.ixberio.roomdisplay.v4.library.views.AmenitiesPopup;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AmenitiesClass extends Fragment {

    /**
     * These must equal AmenitiesButtons.EQUIPMENT and SERVICE, because getType() results are
     * compared against them.
     */
    public static final int EQUIPMENT = 1;
    public static final int SERVICE = 2;

    private View _view;
    private TextView _room_name;

    private MainV4Activity _main;
    private SharedPreferences _prefs;

    /**
     * True when a receiver is configured for that kind; set by loadSettings.
     */
    private boolean _equipmentEnabled;
    private boolean _serviceEnabled;

    /**
     * Held weakly, so the transport may be gone by the time a button is clicked; the click handler
     * checks for that.
     */
    private WeakReference<SmtpTransport> _smtp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.v4_amenities_fragment, container, false);
        _room_name = (TextView) _view.findViewById(R.id.v4_amenities_room_name);
        return _view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);
        // Settings are read through ObscuredSharedPreferences wrapping the default preferences,
        // and every later lookup in this fragment, including each button's enabled flag, goes
        // through this wrapper.
        _prefs = new ObscuredSharedPreferences(
                getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
        _main = (MainV4Activity) getActivity();
        _main.addLog("AmenitiesClass: onActivityCreated: start");
        // Must run before the loop, which reads _equipmentEnabled and _serviceEnabled to choose
        // each button's listener.
        loadSettings();
        LayoutInflater inflater = (LayoutInflater) _main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pop = inflater.inflate(R.layout.v4_amenities_popup, (ViewGroup) _view, false);

        // Measuring with unspecified bounds gives the popup's natural size, which is then passed
        // to its constructor.
        pop.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        final AmenitiesPopup pw = new AmenitiesPopup(pop, pop.getMeasuredWidth(), pop.getMeasuredHeight(), false);

        // One popup instance is shared by every button, so the isShowing checks below stop a
        // second click from showing it again.
        _main.registerHideCallbacks(pw);

        boolean hasEquipment = false;
        boolean hasServices = false;

        // Collects hidden equipment rows in declaration order; the swap below always takes the
        // oldest one first.
        ArrayList<LinearLayout> hiddenRows = new ArrayList<LinearLayout>();
        for(final AmenitiesButtonInfo.AmenitiesButtons button : AmenitiesButtonInfo.AmenitiesButtons.values()){
            if(button.getEnabled(_prefs, _main)) {
                // These flags are sticky: once any enabled amenity of a kind is seen, that kind's
                // section stays visible.
                if (hasServices || button.getType() == SERVICE) {
                    hasServices = true;
                }
                if (hasEquipment || button.getType() == EQUIPMENT) {
                    hasEquipment = true;
                }


                LinearLayout item = (LinearLayout) _view.findViewById(button.getItemId());
                if(item != null){
                    item.setVisibility(View.VISIBLE);
                    // Hidden equipment rows are queued in hiddenRows. When an enabled equipment row
                    // sits in a different parent than the oldest queued slot, the two rows swap
                    // parents so enabled rows fill the earlier container. For example, if PHONE is
                    // hidden in parent A and WIFI is enabled in parent B, WIFI moves to A and
                    // PHONE to B. Service rows are never queued or moved.
                    if(hiddenRows.size() > 0 && !hiddenRows.get(0).getParent().equals(item.getParent())){
                        if(button.getType() != SERVICE){
                            switchChild(item, hiddenRows.get(0));
                            hiddenRows.remove(0);
                        }
                    }
                }

                TextView amenitiesButton = (TextView) _view.findViewById(button.getButtonId());
                // A button sends requests only if a receiver exists for its kind. For example,
                // COFFEE is a service, so without a service receiver it gets the not-available
                // listener.
                if((button.getType() == SERVICE && _serviceEnabled) || (button.getType() == EQUIPMENT && _equipmentEnabled)){
                    amenitiesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!pw.isShowing()) {
                                // Built fresh on each click so the mail reflects the event running
                                // at that moment. With no current event, organizer and title stay
                                // empty and getMail leaves them out.
                                AmenitiesMailInfo mailInfo = new AmenitiesMailInfo();
                                if(_main.getCurrentEvent() != null) {
                                    mailInfo.setMeetingTitle(_main.getCurrentEvent().getTitle());
                                    mailInfo.setOrganizer(_main.getCurrentEvent().getOrganizer());
                                }
                                mailInfo.setRoomName(_main.getRoomName());
                                mailInfo.setMailInfo(button);
                                pw.setMailInfo(mailInfo);
                                // If the weak reference has been cleared, the popup's handler is
                                // left as it was.
                                SmtpTransport tempSmtp = _smtp.get();
                                if (tempSmtp != null) {
                                    pw.setHandler(tempSmtp.getHandler());
                                }
                                pw.showAtLocation((View) _main.findViewById(R.id.v4_main_start), Gravity.CENTER, 0, 0);
                            }
                        }
                    });

                }else{
                    amenitiesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!pw.isShowing()) {
                                pw.showAtLocation((View) _main.findViewById(R.id.v4_main_start), Gravity.CENTER, 0, 0);
                                // A not-available click shows the popup and starts its hide timer
                                // without attaching any mail info.
                                pw.startHideTimer(AmenitiesPopup.NOT_AVAILABLE);
                            }
                        }
                    });
                }

            }else{
                LinearLayout item = (LinearLayout) _view.findViewById(button.getItemId());
                if(item != null){
                    item.setVisibility(View.GONE);
                    // Only equipment rows become free slots for the swap; hidden service rows just
                    // collapse.
                    if(button.getType() != SERVICE){
                        hiddenRows.add(item);
                    }
                }

            }
        }
        LinearLayout service_layout = (LinearLayout) _view.findViewById(R.id.v4_amenities_service_layout);
        if(service_layout != null){
            // INVISIBLE rather than GONE keeps the empty section's space in the layout.
            service_layout.setVisibility(hasServices? View.VISIBLE : View.INVISIBLE);
        }
        LinearLayout equipment_layout = (LinearLayout) _view.findViewById(R.id.v4_amenities_equipment_layout);
        if(equipment_layout != null){
            equipment_layout.setVisibility(hasEquipment? View.VISIBLE : View.INVISIBLE);
        }

        _room_name.setText(_main.getRoomName());
        _main.showBackButton(1, this);
        _main.addLog("AmenitiesClass: onActivityCreated: done");
    }

    private void loadSettings(){
        // The transport returned by InformationHandler is kept only through a weak reference.
        _smtp = new WeakReference<SmtpTransport>(InformationHandler.getSmtpTransporter(_main, _prefs));
        // A receiver counts as configured when its stored string is non-empty. A missing key falls
        // back to the empty string, which disables sending for that kind.
        _equipmentEnabled = !PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_amenities_smtp_equipment_receiver), "").equals("");
        _serviceEnabled = !PreferenceWrapper.getString(_prefs, getString(R.string.config_v5_amenities_smtp_service_receiver), "").equals("");
    }

    /**
     * Trades the parents of two views. Both views are removed before either is added, because
     * adding a view that still has a parent throws. Each view is appended at the end of its new
     * parent, not placed at the other view's old position.
     */
    private void switchChild(View a, View b){
        ViewGroup p1 = (ViewGroup) a.getParent();
        ViewGroup p2 = (ViewGroup) b.getParent();
        p1.removeView(a);
        p2.removeView(b);
        p1.addView(b);
        p2.addView(a);
    }
}
