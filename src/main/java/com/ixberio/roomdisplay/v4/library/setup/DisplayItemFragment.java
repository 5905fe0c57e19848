/*
 * Shows one display entry, a license key and a room name taken from the fragment's arguments,
 * inside the setup screen. onCreateView inflates the layout and fills both texts.
 * onActivityCreated then applies the setup activity's fonts and, on non-tablet screens, shrinks
 * the text; both steps work on the _view kept from onCreateView.
 */
package com.ixberio.roomdisplay.v4.library.setup;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.utils.FontUtils;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.TextSizeUtils;
import com.ixberio.v4.library.R;

public class DisplayItemFragment extends Fragment {
	
	private View _view;
	private Setup2Activity _setup;
	private String _licenseKey;
	private String _roomName;
	
	/**
	 * The framework needs this constructor to recreate the fragment; with it _setup stays null, so
	 * the font and size changes are skipped.
	 */
	public DisplayItemFragment(){
	}
	
	@SuppressLint("ValidFragment")
	public DisplayItemFragment(Setup2Activity setup){
		_setup = setup;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.v4_displayitem_fragment, container, false);
		
        // The arguments bundle must be set before the view is created, or getArguments has nothing
        // to read from.
        _licenseKey = getArguments().getString("licensekey");
        _roomName = getArguments().getString("roomname");
        
        TextView licenseKey = (TextView)_view.findViewById(R.id.v4_displayitem_text_licensekey);
        TextView roomName = (TextView)_view.findViewById(R.id.v4_displayitem_text_roomname);
        
        licenseKey.setText(_licenseKey);
        roomName.setText(_roomName);
        
        return _view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		if(_setup != null){
			FontUtils.setCustomFont(_view, _setup.getFonts());
			if(!ScreenUtils.isTablet(_setup)){
				// Phones get their text scaled to 0.8 of its size.
				TextSizeUtils.setCustomSize(this._view, 0.8f, _setup.getApplicationContext());
			}
		}
	}
	
	/**
	 * Null until onCreateView has run.
	 */
	public String getLicenseKey(){
		return _licenseKey;
	}
	
}
