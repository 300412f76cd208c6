/*
 * Shows the end point of a route on a map, with the distance from the start point in a text view.
 * onActivityCreated copies the coordinates and destination name from the hosting activity's intent
 * into fields. onConfigureView binds the map and text view, then configureOverlays reads those
 * fields, so the fields must be set before the view is configured.
 */
package com.alverel.location.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.alverel.core.ContextProvider;
import com.alverel.location.LocationManager;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.jalletra.common.ui.DefaultActionBarController;
import com.tianpingpai.location.R;

@ActionBar(title = "在途查询", showNavigationIcon = true)
public class MapFragment extends BaseFragment {

    public static final String KEY_END_LAT = "endLat";
    public static final String KEY_END_LNG = "endLng";
    public static final String KEY_START_LAT = "startLat";
    public static final String KEY_START_LNG = "startLng";
    public static final String KEY_DESTINATION = "destination";

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    private MapView mapView;
    private BaiduMap map;
    private TextView textView;
    private double startLng;
    private double startLat;
    private double endLat;
    private double endLng;
    private String destination;

    static {
        // Runs once when the class loads, so the map SDK is initialized before any MapView in this
        // fragment's layout is created.
        SDKInitializer.initialize(ContextProvider.getContext());
    }

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        setContentView(R.layout.fragment_map);
        // A missing extra defaults to 0, which configureOverlays treats as an unknown position.
        this.startLat = activity.getIntent().getDoubleExtra(KEY_START_LAT, 0);
        this.startLng = activity.getIntent().getDoubleExtra(KEY_START_LNG, 0);
        this.endLat = activity.getIntent().getDoubleExtra(KEY_END_LAT, 0);
        this.endLng = activity.getIntent().getDoubleExtra(KEY_END_LNG, 0);
        this.destination = activity.getIntent().getStringExtra(KEY_DESTINATION);
        Log.e("xx", "endLat:" + startLat + " ,endLng" + startLng);
    }

    @Override
    protected void onConfigureView(View view) {
        super.onConfigureView(view);
        mapView = (MapView) view.findViewById(R.id.map_view);
        map = mapView.getMap();
        map.setMapType(1);
        textView = (TextView) view.findViewById(R.id.distance_text_view);

        // configureOverlays uses map and textView, so they must be assigned first.
        configureOverlays();

        showContent();
    }

    private void configureOverlays() {
        // Only the end point gets a pin; the start point is used just for the distance.
        LatLng center = new LatLng(endLat, endLng);

        BitmapDescriptor pin = BitmapDescriptorFactory.fromResource(R.drawable.pin);

        OverlayOptions option = new MarkerOptions().position(center).icon(pin);
        map.addOverlay(option);
        String distanceText = null;
        // Any coordinate below 1 gives the unknown-distance text. For example, a missing start
        // latitude reads as 0 and fails this check even when the end point is valid.
        if (startLat < 1 || startLng < 1 || endLat < 1 || endLng < 1) {
            distanceText = "距离未知";
        } else {
            // distance takes each point's longitude before its latitude. A missing destination
            // extra shows as "null" in this text.
            distanceText = "距离" + destination + "大约有" + LocationManager.distance(startLng, startLat, endLng, endLat) + "公里";
        }
        textView.setText(distanceText);
    }

}
