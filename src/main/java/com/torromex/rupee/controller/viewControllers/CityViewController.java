/*
 * Hosts the street view for a city, feeding it the city's buildings and one-second ticks. setCity
 * may arrive before or after inflation: isLoaded records whether the street view has been found,
 * and whichever of setCity and onFinishInflate runs second calls updateAll. Ticks reach the street
 * view only between onResume and onPause, and onDestroy unsubscribes before destroying the street
 * view.
 */
package com.torromex.rupee.controller.viewControllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.viewControllers.street.StreetViewController;
import com.torromex.rupee.model.game.entities.city.City;

public class CityViewController extends FrameLayout {

    private StreetViewController streetViewController;
    private boolean isLoaded;
    private City city;


    /**
     * The action is not checked, so every broadcast this receiver is subscribed to counts as a
     * tick.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() { // Second tick updates
        @Override
        public void onReceive(Context context, Intent intent) {
            CityViewController.this.onSecondTick();
        }
    };

    public StreetViewController getStreetViewController(){
        return streetViewController;
    }

    public void setCity(City city) {

        // Compared by reference: passing the same city object again does not reload its buildings,
        // while a different object does.
        if(this.city == city){
            return;
        }

        this.city = city;

        if (isLoaded) {
            updateAll();
        }
    }

    public CityViewController(Context context) {
        this(context, null);
    }

    public CityViewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CityViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        streetViewController = (StreetViewController)findViewById(R.id.layout_city_street_controller);

        isLoaded = true;

        if(city != null){
            updateAll();
        }
    }

    private void updateAll(){

        if(city == null){
            return;
        }

        streetViewController.setBuildings(city.getBuildings());
    }



    /**
     * onPause runs first, so no tick reaches the street view while it is being destroyed.
     */
    public void onDestroy(){
        onPause();
        if(streetViewController!=null){
            streetViewController.onDestroy();
        }
    }

    public void onResume(){
        Common.subscribeToIntent("ui_second_tick", broadcastReceiver);
    }

    public void onPause(){
        Common.unsubcribeFromIntent(broadcastReceiver);
    }

    private void onSecondTick(){

        if(streetViewController!=null){
            streetViewController.onSecondTick();
        }
    }
}
