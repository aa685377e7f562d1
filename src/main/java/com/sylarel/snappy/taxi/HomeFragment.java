/*
 * Runs the taxi home screen: a map centred on the device's location, with markers for available
 * drivers and a drop-address field that leads to an address search. Location comes from the most
 * accurate cached fix across enabled providers, plus a GPS listener that keeps currentLatitude and
 * currentLongitude up to date, while a repeating runnable copies the map's screen centre into
 * pickupLat and pickupLong. On resume a background task checks the last appointment's payment
 * state and then opens the invoice screen, shows a notice or loads nearby drivers; a stored
 * booking id instead adds the car list fragment and cancels that task. Tapping the drop field
 * turns the pickup point into an address, first with the platform Geocoder and then with the
 * Google Geocoding web service, and hands it to the search fragment. The map instance sits in a
 * static field that stays null until onMapReady, so anything that draws on or reads the map
 * depends on that callback having run.
 */
package com.sylarel.snappy.taxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sylarel.snappy.R;
import com.sylarel.snappy.taxi.pojo.GeocodingResponse;
import com.sylarel.snappy.taxi.utilities.SessionManager;
import com.sylarel.snappy.taxi.utilities.Singleton;
import com.sylarel.snappy.taxi.utilities.Utility;
import com.sylarel.snappy.taxi.utilities.VariableConstants;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the drop field and the locate button and as the map-ready
 * callback, so one object holds all the location, pickup and map state that the inner tasks read
 * and write.
 */
public class HomeFragment extends Fragment implements View.OnClickListener,
        OnMapReadyCallback {
    /**
     * Request code for the location lookup in getLastKnownLocation; onRequestPermissionsResult
     * uses it to run the lookup again after a grant.
     */
    public static int LOCATION_PERMISSION = 4101;
    /**
     * Request code used by setMap, which asks only for coarse location under it; a grant leads
     * back to setMap.
     */
    public static int ACCESS_FINE_PERMISSION = 3101;
    /**
     * Static, so every instance of this fragment and all the inner tasks share it; it is null
     * until onMapReady stores the map.
     */
    public static GoogleMap googleMap;
    public SessionManager session;
    Handler pickupLocHandler;
    GetLastAppointmentStatus lastAppointmentStatus;
    /**
     * Samples the map centre into pickupLat and pickupLong every 2.5 seconds while the host's top
     * layout is visible. Removing pending callbacks before posting keeps one chain even if it is
     * started twice. Once layout_top is hidden the chain ends, and in this class only onMapReady
     * posts it again.
     */
    Runnable runnPickupLocation = new Runnable() {

        @Override
        public void run() {

            if (layout_top.getVisibility() == View.VISIBLE) {
                getLatLngOnMap();
                Log.i("HomeFragment", "Pickup Lat :" + pickupLat);
                Log.i("HomeFragment", "Pickup Long :" + pickupLong);

                pickupLocHandler.removeCallbacks(runnPickupLocation);
                pickupLocHandler.postDelayed(runnPickupLocation, 2500);
            }
        }
    };
    View view;
    LinearLayout layout_top;
    EditText etDropAdd;
    CardView cardView;
    ImageView fab;
    ProgressBar progressBar;
    String pickAddress;
    ArrayList<LatLng> availableDriverLatLng;
    MapView mapView;
    /**
     * Latest device fix; both start at 0.0, and the code treats 0.0 in either coordinate as no
     * location.
     */
    private double currentLatitude, currentLongitude;
    private Location location;
    private LocationManager locationManager;

    public boolean gpsEnabled;
    public boolean gpsFix;
    private MyGpsListener gpsListener;
    /**
     * Pickup point: the current fix at first, then the sampled map centre. It is sent with the
     * driver query and used for every geocoding lookup.
     */
    private double pickupLat;
    /**
     * GPS counts as fixed while the last location is younger than this, 10 000 ms.
     */
    private long DURATION_TO_FIX_LOST_MS = 10 * 1000;
    GetAllAvailableDriverList getAllAvailableDriverList;

    private double pickupLong;

    /**
     * Minimum time in milliseconds and minimum distance in metres between the GPS updates
     * requested in getLastKnownLocation.
     */
    private long MINIMUM_UPDATE_TIME = 100;
    private float MINIMUM_UPDATE_DISTANCE = 1;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads a fix before the map exists; type 0 skips the camera move, which would need
        // googleMap.
        getCurrentLoc(0);
        try {
            mapView = view.findViewById(R.id.map);
            mapView.onCreate(savedInstanceState);
            // The map view's lifecycle is driven by hand here, so it gets onResume straight after
            // onCreate.
            mapView.onResume();
            mapView.getMapAsync(this);
        } catch (Exception e) {
            Log.e("HomeFragment", "onViewCreated : " + e.toString());
        }

        pickupLocHandler = new Handler();
        // session is read in onResume and by the background tasks, so it has to exist before they
        // start.
        session = new SessionManager(getActivity());
    }

    /**
     * If no fix is found, the previous coordinates (0.0 at first) are kept and are still copied
     * into the pickup point. Type 1 also animates the camera to zoom 18, which needs googleMap to
     * be set.
     */
    private void getCurrentLoc(int type) {
        location = getLastKnownLocation();
        if (location != null) {
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
            System.out.println("else locationManager latitude = " + currentLatitude + " longitude = " + currentLongitude);
        }
        pickupLat = currentLatitude;
        pickupLong = currentLongitude;

        if (type == 1)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 18f));
    }

    /**
     * Each call registers for GPS updates and status and then returns the best cached fix. Fresh
     * fixes arrive later through MyGpsListener, not through this return value.
     */
    private Location getLastKnownLocation() {
        locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        // One listener for every lookup: registering it again replaces its earlier requests.
        if (gpsListener == null)
            gpsListener = new MyGpsListener();
        // With neither fine nor coarse access, the lookup stops here and returns null; the answer
        // comes back in onRequestPermissionsResult under LOCATION_PERMISSION.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION);
            return null;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                MINIMUM_UPDATE_TIME, MINIMUM_UPDATE_DISTANCE, gpsListener);
        locationManager.addGpsStatusListener(gpsListener);

        // Only enabled providers are checked. A lower getAccuracy means a smaller error radius, so
        // a 12 m GPS fix beats a 40 m network fix. Providers with no cached fix are skipped, and
        // null is returned if none has one.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null
                    || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A view kept from an earlier creation is detached from its old parent before a new one is
        // inflated and assigned.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        // If inflation throws, the earlier view (null on first creation) is returned and init does
        // not run.
        try {
            view = inflater.inflate(R.layout.taxi_frag_home, container, false);
            init(view);
        } catch (InflateException e) {

            e.printStackTrace();
        }
        return view;
    }

    /**
     * Binds the drop field, the locate button and the progress bar shown by
     * BackgroundGeocodingTaskNew; both clicks are routed to onClick.
     */
    private void init(View vv) {

        etDropAdd = vv.findViewById(R.id.etDropAdd);
        fab = vv.findViewById(R.id.fab);
        cardView = vv.findViewById(R.id.cardView);
        progressBar = vv.findViewById(R.id.pb_home);
        progressBar.setVisibility(View.GONE);
        etDropAdd.setOnClickListener(this);
        fab.setOnClickListener(this);


    }

    @Override
    public void onResume() {
        // layout_top lies in the host activity's layout and is looked up again on every resume.
        layout_top = getActivity().findViewById(R.id.layout_top);
        layout_top.setVisibility(View.VISIBLE);

        // A new task is made on every resume because an AsyncTask runs only once; its result
        // chooses between the invoice screen, a notice and loading drivers.
        lastAppointmentStatus = new GetLastAppointmentStatus();
        lastAppointmentStatus.execute();

        // An empty id and the value "0" both count as no booking.
        if (!TextUtils.isEmpty(session.getBookingId()) && !session.getBookingId().equalsIgnoreCase("0")) {
            // Session Exist Call(value saved in local storage) Car Fragment
            HomeCarListFragment carListFragment = new HomeCarListFragment();
            // Added once: a later resume finds the one already shown.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("CarList") == null)
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.main_fragment, carListFragment, "CarList")
                        .commit();
            // A cancelled task does not run onPostExecute, so no invoice screen and no driver
            // reload follow from this check.
            lastAppointmentStatus.cancel(true);
        }
        super.onResume();
    }

    @Override
    public void onPause() {

        // Stops the centre sampling while the fragment is paused.
        pickupLocHandler.removeCallbacks(runnPickupLocation);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Both taps read or move the map, so they are ignored until onMapReady has run.
        if (googleMap == null)
            return;
        switch (v.getId()) {
            case R.id.etDropAdd:

                // Refreshes the pickup point from the map centre before it is geocoded.
                getLatLngOnMap();
                // A 0.0 coordinate counts as unknown; the camera is then moved to a fresh fix so
                // that a later tap can succeed.
                if (pickupLat != 0.0 && pickupLong != 0.0) {
                    pickAddress = getKnownAddress(pickupLat, pickupLong);
                    if (!TextUtils.isEmpty(pickAddress))
                        openAddressSearch();
                    else {
                        Toast.makeText(getActivity(), "Address not found", Toast.LENGTH_SHORT).show();
                        // The argument "1" makes the web geocoding task open the search itself
                        // once it finds an address.
                        new BackgroundGeocodingTaskNew().execute("1");
                    }
                } else {
                    getCurrentLoc(1);
                }
                break;
            case R.id.fab:
                // Recentres on the last fix at zoom 18; with no fix, a new lookup is made, and
                // that also moves the camera.
                if ((currentLatitude != 0.0) && (currentLongitude != 0.0)) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 18f));

                } else {
                    Toast.makeText(getActivity(), "Location Not found", Toast.LENGTH_SHORT).show();
                    getCurrentLoc(1);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        HomeFragment.googleMap = googleMap;
        setMap();

        // Centre sampling starts only when a fix is already known; otherwise the camera stays
        // where it is and the pickup point keeps its value.
        if ((currentLatitude != 0.0) && (currentLongitude != 0.0)) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 18f));
            pickupLocHandler.postDelayed(runnPickupLocation, 300);

        }

        // Drivers load here whatever the appointment check returns, and that check may load them
        // again.
        getAllAvailableDriverList = new GetAllAvailableDriverList();
        getAllAvailableDriverList.execute();
    }

    private void setMap() {

        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Only coarse access is requested here; a grant under ACCESS_FINE_PERMISSION leads back to
        // setMap.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    ACCESS_FINE_PERMISSION);
            // Enabling the location layer without a granted permission would throw
            return;
        }
        googleMap.setMyLocationEnabled(true);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results cancel a request made while another was still open.
        if (grantResults.length == 0)
            return;

        // Only the first result is read; for the location request that is the fine permission,
        // because it was listed first.
        if (requestCode == ACCESS_FINE_PERMISSION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setMap();
        }
        if (requestCode == LOCATION_PERMISSION) {
            // Location lookup and GPS updates start once access is given.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                getLastKnownLocation();
        }
    }

    /**
     * Takes the screen point halfway to the far-right corner's x and the near-left corner's y,
     * which is the centre of the view. For example, on a 1080×1920 map farRight projects to (1080,
     * 0) and nearLeft to (0, 1920), giving (540, 960), and that point is converted back to a
     * LatLng.
     */
    private void getLatLngOnMap() {
        VisibleRegion vRegion = googleMap.getProjection().getVisibleRegion();
        Point farRightPoint = googleMap.getProjection().toScreenLocation(vRegion.farRight);
        Point nearLeftPoint = googleMap.getProjection().toScreenLocation(vRegion.nearLeft);
        Point centerPoint = new Point(farRightPoint.x / 2, nearLeftPoint.y / 2);
        LatLng centerFromPoint = googleMap.getProjection().fromScreenLocation(centerPoint);
        pickupLat = centerFromPoint.latitude;
        pickupLong = centerFromPoint.longitude;

    }

    /**
     * Builds "feature, city, state, country" and skips empty parts. For example, feature "Park
     * Road", no city, state "Ontario" and country "Canada" give "Park Road, Ontario, Canada". Any
     * failure, including an empty result list, returns "", which callers treat as address not
     * found.
     */
    private String getKnownAddress(double lat, double lng) {
        String currentPlace = "";
        try {
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

            String address = addresses.get(0).getAddressLine(0);
            String city = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String country = addresses.get(0).getCountryName();
            String postalCode = addresses.get(0).getPostalCode();
            String knownName = addresses.get(0).getFeatureName();
            currentPlace += !TextUtils.isEmpty(knownName) ? knownName : "";
            currentPlace += !TextUtils.isEmpty(city) ? ", " + city : "";
            currentPlace += !TextUtils.isEmpty(state) ? ", " + state : "";
            currentPlace += !TextUtils.isEmpty(country) ? ", " + country : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentPlace;
    }

    /**
     * Passes the address and coordinates under the keys the search fragment reads. The fragment is
     * added on top with a back stack entry, so Back removes it and shows this screen again.
     * Sampling stops so the pickup point is not overwritten while the search is open.
     */
    private void openAddressSearch() {
        Bundle bundle = new Bundle();
        bundle.putString("PickUpAddress", pickAddress);
        bundle.putDouble("PickUpLatitude", pickupLat);
        bundle.putDouble("PickUpLongitude", pickupLong);
        AddressSearchFragment addressSearchFragment = new AddressSearchFragment();
        addressSearchFragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .add(R.id.main_fragment, addressSearchFragment, "AddressSearchFragment")
                .commit();
        pickupLocHandler.removeCallbacks(runnPickupLocation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Failures while removing the listeners or destroying the map view are logged and not
        // rethrown.
        try {
            // Unregisters both roles of the single listener added in getLastKnownLocation; if no
            // lookup ever ran, locationManager is null and the resulting exception ends up in the
            // log.
            locationManager.removeGpsStatusListener(gpsListener);
            locationManager.removeUpdates(gpsListener);
            mapView.onDestroy();
        } catch (Exception e) {
            Log.e("HomeFragment", "onDestroy Remove location update listener ERROR: " + e.getMessage());
        }
    }

    /**
     * Posts the session token, device id, GMT time and pickup point to getAvailableDrivers, then
     * replaces the map's markers with one car marker per driver returned.
     */
    class GetAllAvailableDriverList extends AsyncTask<Void, Void, String> {
        String jsonResponse = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is reset on the main thread before each request, so it holds only the
            // latest response.
            availableDriverLatLng = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // With no base URL, the request is skipped and onPostExecute receives null.
            if (TextUtils.isEmpty(VariableConstants.BASE_URL)) {
                return null;
            }
            final String url = VariableConstants.BASE_URL + "getAvailableDrivers";
            String dateAndTime = new Utility().getCurrentGmtTime();
            System.out.println("dateAndTime " + dateAndTime);

            final Map<String, String> params = new HashMap<String, String>();

            System.out.println("getLastAppointment getSessionToken " + session.getSessionToken());
            params.put("ent_sess_token", session.getSessionToken());

            params.put("ent_dev_id", session.getDeviceId());
            params.put("ent_date_time", dateAndTime);
            params.put("ent_latitude", String.valueOf(pickupLat));
            params.put("ent_longitude", String.valueOf(pickupLong));


            System.out.println("HomeFragment getAvailableDrivers Param: " + params);

            HttpResponse response = null;

            try {
                response = Utility.doPost(url, params);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Transport failures leave response null, so the task returns null.
            if (response != null) {
                try {
                    jsonResponse = EntityUtils.toString(response.getEntity());

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("HomeFragment getAvailableDrivers Response: " + jsonResponse);
            return jsonResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // A null or non-JSON body throws here and is caught, so the map keeps its markers.
                // Any body that parses clears them, even when no drivers follow.
                JSONObject jsonObject = new JSONObject(s);
                String errNum = jsonObject.optString("errNum");
                googleMap.clear();
                // Markers are drawn only when errNum is 101; any other value leaves the map
                // cleared. A missing "drivers" array throws and is caught by the general handler.
                if (errNum.equalsIgnoreCase("101")) {
                    JSONArray jsonArray = jsonObject.optJSONArray("drivers");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        String latitude = object.optString("lt");
                        String longitude = object.optString("lg");
                        // "lt" and "lg" arrive as strings. One that does not parse as a number
                        // throws and ends the loop, keeping the markers already added.
                        LatLng driverLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                        availableDriverLatLng.add(driverLatLng);
                        googleMap.addMarker(new MarkerOptions().position(driverLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_car_marker_on_map)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tracks GPS state in gpsEnabled and gpsFix, switches the host activity's GPS error banner,
     * and copies each new fix into currentLatitude and currentLongitude.
     */
    protected class MyGpsListener implements GpsStatus.Listener, LocationListener {
        private long locationTime = 0;

        @Override
        public void onGpsStatusChanged(int event) {

            if (locationManager == null) {
                return;
            }

            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    ResideMenuActivity.gpsErrorLayout.setVisibility(View.GONE);
                    gpsEnabled = true;
                    gpsFix = false;
                    break;

                case GpsStatus.GPS_EVENT_STOPPED:
                    // The banner is shown only while the fragment is attached; the branches that
                    // hide it have no such check.
                    if (isAdded())
                        ResideMenuActivity.gpsErrorLayout.setVisibility(View.VISIBLE);
                    gpsEnabled = false;
                    gpsFix = false;
                    break;

                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    ResideMenuActivity.gpsErrorLayout.setVisibility(View.GONE);
                    gpsEnabled = true;
                    gpsFix = true;
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    ResideMenuActivity.gpsErrorLayout.setVisibility(View.GONE);
                    gpsEnabled = true;
                    // For example, a last fix with time 50 000 ms checked at 54 000 ms is 4 000 ms
                    // old, so gpsFix is true; checked at 62 000 ms it is false. Before the first
                    // fix, locationTime is 0, so this is false.
                    gpsFix = System.currentTimeMillis() - locationTime < DURATION_TO_FIX_LOST_MS;
                    break;

                default:
                    // Unrecognised events show the banner and leave both flags unchanged.
                    if (isAdded())
                        ResideMenuActivity.gpsErrorLayout.setVisibility(View.VISIBLE);
                    return;
            }
        }

        @Override
        public void onLocationChanged(Location location) {

            try {

                // The fix's own timestamp is kept for the age check in onGpsStatusChanged.
                locationTime = location.getTime();
                currentLatitude = location.getLatitude();
                currentLongitude = location.getLongitude();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Turns the pickup point into an address with the Google Geocoding web service and falls back
     * to the platform Geocoder, leaving the result in pickAddress.
     */
    class BackgroundGeocodingTaskNew extends AsyncTask<String, Void, String> {
        GeocodingResponse response;
        boolean sendNext = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sendNext = false;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // Only "1" sets sendNext; any other argument just fills pickAddress, and a call
                // with no argument throws inside the try and is caught.
                if (!TextUtils.isEmpty(params[0]))
                    if (params[0].equals("1")) {
                        sendNext = true;
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The pickup fields are read on the worker thread, so the request uses whatever they
            // hold when it runs.
            String url = "https://maps.google.com/maps/api/geocode/json?latlng=" + pickupLat+ "," + pickupLong + "&sensor=false&key=" + VariableConstants.GOOGLE_SERVER_API_KEY;
            String result = Utility.callhttpRequest(url);
            if (result != null) {
                // The parsed reply is stored in the field for onPostExecute; the method's return
                // value carries nothing.
                response = new Gson().fromJson(result, GeocodingResponse.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                // An OK reply whose first formatted address is empty leaves pickAddress unchanged.
                // A non-OK status, no results or no reply fall back to the platform Geocoder.
                if (response.getStatus().equals("OK") && response.getResults() != null && response.getResults().size() > 0) {
                    if (!response.getResults().get(0).getFormatted_address().isEmpty())
                        pickAddress = response.getResults().get(0).getFormatted_address();
                } else {
                    pickAddress = getKnownAddress(pickupLat, pickupLong);
                }
            } else {
                pickAddress = getKnownAddress(pickupLat, pickupLong);
            }

            // The search opens only when the task was started with "1" and an address was found.
            if (sendNext && !TextUtils.isEmpty(pickAddress)) {
                openAddressSearch();
            }
        }
    }

    /**
     * Asks the server for the last appointment and acts on its payStatus: it opens the invoice,
     * shows a notice, or resets the invoice flag and loads drivers.
     */
    class GetLastAppointmentStatus extends AsyncTask<String, Void, String> {
        String jsonResponse = null;
        private ProgressDialog dialogL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            if (TextUtils.isEmpty(VariableConstants.BASE_URL)) {
                // Cancelling means onPostExecute is skipped, so with no base URL neither the
                // invoice screen nor the driver list follows.
                cancel(true);
                return null;
            }
            final String url = VariableConstants.BASE_URL + "getLastAppointment";

            System.out.println("getLastAppointment url " + url);
            String dateAndTime = new Utility().getCurrentGmtTime();
            System.out.println("dateAndTime " + dateAndTime);

            final Map<String, String> params = new HashMap<String, String>();

            System.out.println("getLastAppointment getSessionToken " + session.getSessionToken());
            params.put("ent_sess_token", session.getSessionToken());

            System.out.println("getLastAppointment getDeviceId " + session.getDeviceId());
            params.put("ent_dev_id", session.getDeviceId());

            System.out.println("getLastAppointment curenttime " + dateAndTime);
            params.put("ent_date_time", dateAndTime);

            System.out.println("HomeFragment getLastAppointment Param: " + params);

            HttpResponse response = null;

            try {

                response = Utility.doPost(url, params);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response != null) {
                try {
                    jsonResponse = EntityUtils.toString(response.getEntity());

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("HomeFragment getLastAppointment Response: " + jsonResponse);
            return jsonResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            System.out.println("HomeFragment getLastAppointment Response: " + s);
            try {

                // A null or non-JSON body throws and is caught, and then neither the invoice nor
                // the drivers load from here.
                JSONObject jsonObject = new JSONObject(s);
                String payStatus = jsonObject.optString("payStatus");

                // optString gives "" for a missing payStatus, which falls into the last branch.
                // For example, "0" opens the invoice, "4" only shows a notice, and "2" or a
                // missing value loads drivers.
                if (payStatus.equalsIgnoreCase("0")) {

                    initPayment(s);
                    // Open Invoice Screen
                    Intent intent = new Intent(getActivity(), InvoiceVehicleActivity.class);
                    // The whole raw response is handed to the invoice screen under "ValueStr".
                    intent.putExtra("ValueStr", s);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(intent);

                } else if (payStatus.equalsIgnoreCase("4")) {
                    Toast.makeText(getActivity(), "Last Payment is in Process.", Toast.LENGTH_SHORT).show();

                } else {
                    // Any other status, including a missing one, resets the invoice flag and loads
                    // nearby drivers.
                    session.setInvoiceRaised(false);
                    getAllAvailableDriverList = new GetAllAvailableDriverList();
                    getAllAvailableDriverList.execute();
                    return;
                }

            } catch (JSONException e) {
                Log.e("HomeFragment", "JSON Parsing Error : " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Maps payType 1 to 4 onto card, cash, paypal and payu; any other value leaves the stored
         * mode as it was. Email and appointment date go into the shared Singleton, as empty
         * strings when absent.
         */
        void initPayment(String strResponse) {
            try {

                JSONObject jobj_pay = new JSONObject(strResponse);
                Log.i("paymentcod22", jobj_pay.optString("payType"));
                String paytype = jobj_pay.optString("payType");

                if (paytype.equalsIgnoreCase("1")) {
                    session.setPaymentMode("card");
                }

                if (paytype.equalsIgnoreCase("2")) {
                    session.setPaymentMode("cash");
                }
                if (paytype.equalsIgnoreCase("3")) {
                    session.setPaymentMode("paypal");
                }
                if (paytype.equalsIgnoreCase("4")) {
                    session.setPaymentMode("payu");
                }

                Singleton.getInstance().pass_email = jobj_pay.optString("email");
                Singleton.getInstance().appoint_date = jobj_pay.optString("apptDt");

            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("kim payment cod", "" + e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
