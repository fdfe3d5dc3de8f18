/*
 * Shows a map marker's place in an info window. onOpen sets the title to place.nameCn, shows
 * nameEn only when it is non-empty, and shows the accessory image only when the place has info.
 * Every touch on the window goes through a gesture detector, and a single tap calls the registered
 * listener with the marker only when a listener is set and the place has info. Both paths cast the
 * marker's related object to CityPlace, so each marker given to this window must carry one.
 */
package com.dorletix.android.mapcentral.view;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.entities.CityPlace;

/**
 * Custom infowindow, showing the title of a Marker object.
 */
public class CustomTooltip extends InfoWindow {

    /**
     * Null until setOnClickListener is called; until then taps are consumed with no effect.
     */
    private OnClickListener clickListener;
    private GestureDetector gestureDetector;

    AppCompatTextView titleText, descriptionText;
    AppCompatImageView accessoryImage;

    public interface OnClickListener {
        public void onClick(Marker marker);
    }

    public CustomTooltip(MapView mapView, final Marker marker) {
        super(R.layout.view_tooltip, mapView);

        titleText = (AppCompatTextView) getView().findViewById(R.id.text_title);
        descriptionText = (AppCompatTextView) getView().findViewById(R.id.text_description);
        accessoryImage = (AppCompatImageView) getView().findViewById(R.id.image_accessory);

        // The tap handler uses the marker passed to the constructor, not the one later given to
        // onOpen.
        gestureDetector = new GestureDetector(mapView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                CityPlace place = (CityPlace) marker.getRelatedObject();
                if (clickListener != null && !place.isInfoEmpty()) {
                    clickListener.onClick(marker);
                }
                return true;
            }
        });
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                // Returning true consumes every touch, so no touch on the window goes on to the
                // views beneath it, whether or not a tap fired.
                return true;
            }
        });
    }

    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
    @Override
    public void onOpen(Marker marker) {

        CityPlace place = (CityPlace) marker.getRelatedObject();

        titleText.setText(place.nameCn);

        // When nameEn is empty the description is GONE rather than INVISIBLE, so it takes no space
        // and the window fits the title alone.
        if (!TextUtils.isEmpty(place.nameEn)) {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(place.nameEn);
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        if (place.isInfoEmpty()) {
            accessoryImage.setVisibility(View.GONE);
        } else {
            accessoryImage.setVisibility(View.VISIBLE);
        }

    }

}
