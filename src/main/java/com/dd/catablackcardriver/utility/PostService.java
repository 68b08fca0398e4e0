/*
 * Runs as a sticky service that holds a partial wake lock and posts the driver's position to the
 * server. onCreate reads the isRegularUpdate preference, builds the API client and, on Android O
 * and later, goes foreground with the shared notification builder. When fine location is granted,
 * onStartCommand picks a mode. In ride mode each fused fix is posted at once against the booking
 * id. In regular mode a one-minute timer posts the latest coordinates for the logged-in driver.
 * The static latitude and longitude fields carry each fix from the listeners to the timer.
 */
package com.dd.catablackcardriver.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dd.catablackcardriver.MainActivity;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.common.SharedPrefManager;
import com.dd.catablackcardriver.model.LocationModel;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class PostService extends Service {
  /**
   * Period between regular-mode posts; the first post waits only 2000 ms after the first fix.
   */
  private static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(1);
  /**
   * Booking that ride-mode posts are tagged with; being static, it is shared by every instance of
   * the service in the process.
   */
  private static int mBookingId;
  /**
   * Latest fix, written by both listeners and read by the regular-mode timer task on its own
   * thread.
   */
  private static double longitude,lantitude;
  public static final String CLOSE_ACTION = "close";
  private LocationProvider mGps;
  private Queue<Location> mLocationQueue;
  private FusedProvider mFusedProvider;
  /**
   * Obtained lazily in setupNotifications; showNotification skips posting while it is still null.
   */
  private NotificationManager mNotificationManager = null;
  private IApiInterface apiClient;
  /**
   * One id is used by startForeground, notify and cancel, so all three act on the same
   * notification.
   */
  private static final int NOTIFICATION = 1;
  private SharedPrefManager mSharedPrefManager;
  /**
   * Read once in onCreate; it decides which provider onStartCommand starts and which branch each
   * listener takes.
   */
  private boolean isRegularUpdate;
  private Timer mTimer;
  private TimerTask mUpdateTimerTask;
  /**
   * Filled in by setupNotifications and built by both startForeground and showNotification, so
   * setting new text and notifying again replaces the content of the one ongoing notification.
   */
  private final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this, PostService.CHANNEL_ID);

  /**
   * Partial lock keeps the CPU running with the screen off; acquired in onCreate and released in
   * onDestroy.
   */
  PowerManager.WakeLock wakeLock;
  private static final String CHANNEL_ID = "my_channel";
  private boolean isQueueRunning;
  private ArrayList<LatLng> mPoints;
  /**
   * Timestamp of the latest fused fix, written into every JSON point; null until the first fused
   * fix arrives.
   */
  private String date;
  private String deviceId;

  public PostService( ) {

  }

  @Override
  public void onCreate() {
    super.onCreate();

    PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotSleep");
    // Wake locks are reference counted by default, so the isHeld guard avoids stacking a second
    // acquire.
    if (!wakeLock.isHeld())
      wakeLock.acquire();
    mSharedPrefManager=new SharedPrefManager(this);
    isRegularUpdate = mSharedPrefManager.getBooleanByKey("isRegularUpdate");
    apiClient=ApiClient.getClient().create(IApiInterface.class);
    LogHelper.informationLog("Service Created");


    setupNotifications();
    // From Android O a started service must call startForeground promptly, and setupNotifications
    // has to run first so the channel and builder exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      startForeground(NOTIFICATION, mNotificationBuilder.build());

    deviceId = getUniqueDeviceId(getApplicationContext());

  }
  TimerTask task ;



  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    LogHelper.informationLog("Service Started");
    // Specifies that if this service is killed by the system, the service
    // should be restarted.
    if(Permissions.isLocationPermissionAllowed(this)){
      // Ride mode: fused fixes are posted one by one against a booking.
      if(!isRegularUpdate) {
        mLocationQueue = new LinkedList<Location>();

        // The in-memory session's current booking wins; the stored getBookingId preference is used
        // when no session or booking is held in memory.
        if(AppController.getmCurrentSession()!=null && AppController.getmCurrentSession().getCurrentBooking()!=null)
          mBookingId=AppController.getmCurrentSession().getCurrentBooking().bookingId;
        else
          mBookingId=mSharedPrefManager.getIntegerByKey("getBookingId");

        mFusedProvider = new FusedProvider(this,fusedLocationListener);
      }
      else{
        // Regular mode: the timer task is created here but scheduled only when locationListener
        // receives its first fix.
        mGps = new LocationProvider(this, locationListener);
        mUpdateTimerTask = new TimerTask() {
          @Override
          public void run() {

            // Runs on the Timer's background thread and posts whatever coordinates the last fix
            // left in the static fields.
            sendData(AppController.getmLoginDriver().getDriverId(),lantitude,longitude);
          }
        };
      }
      showNotification();
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LogHelper.informationLog("Service Stop");
    if(mGps!=null)
      mGps.stopUsingGPS();
    if(mTimer!=null)
      mTimer.cancel();
    // Errors while detaching location listeners are caught so the wake lock release below still
    // runs.
    try {
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      locationManager.removeUpdates(locationListener);
      if(mFusedProvider!=null)
        mFusedProvider.stopLocationUpdates();
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    mGps = null;
    // Releasing a lock that is not held throws, hence the check.
    if (wakeLock.isHeld())
      wakeLock.release();
    // On O and later the notification belongs to startForeground and goes away with the service;
    // older versions posted it with notify and must cancel it themselves.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
      mNotificationManager.cancel(NOTIFICATION);
    }

  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service is not being bound to any activity so we do not
    // have to worry about this method
    return null;
  }

  /**
   * Creates the notification channel and prepares the notification
   * as required.
   */
  private void setupNotifications() {
    if (mNotificationManager == null) {
      mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_HIGH;
      // A channel must exist before notifications can show on O and later; creating one with an
      // existing id does not reset the user's settings for it.
      NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
      notificationChannel.enableLights(true);
      notificationChannel.setLightColor(Color.RED);
      notificationChannel.enableVibration(true);
      notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

      mNotificationBuilder.setChannelId(CHANNEL_ID);
      mNotificationManager.createNotificationChannel(notificationChannel);

    }

    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of stacking a
    // new copy.
    Intent toLaunch = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,toLaunch, 0);

    Intent actionIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction(CLOSE_ACTION);
    PendingIntent pendingIntentAction = PendingIntent.getActivity(this, 0, actionIntent, 0);

    mNotificationBuilder.setSmallIcon(R.drawable.compass)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentTitle(getText(R.string.app_name))
            .setWhen(System.currentTimeMillis())
            .setChannelId(CHANNEL_ID)
            .setContentIntent(contentIntent)
            .setOngoing(true);
  }

  /**
   * Shows the service notification and sets the notification
   * text to say the service is connected.
   */
  private void showNotification() {
    // Ride text formats mBookingId into the service_connected_ride resource; Locale.US keeps the
    // digits ASCII.
    CharSequence defaultText = String.format(Locale.US, getText(R.string.service_connected_ride).toString(), mBookingId);

    if(isRegularUpdate)
      defaultText=getText(R.string.service_connected);
    // Set the scrolling text and content text
    mNotificationBuilder.setTicker(getText(R.string.service_connected))
            .setContentText(defaultText);


    if (mNotificationManager != null) {
      // Notifying again with the same id updates the existing notification rather than adding a
      // second one.
      mNotificationManager.notify(NOTIFICATION, mNotificationBuilder.build());
    }
  }

  /**
   * Sends the head of mLocationQueue only when the queue has items and no send is marked in
   * progress; element() reads the head without removing it.
   */
  private void startLocationUpdateQueue(){

    if(mLocationQueue!=null){
      if(!mLocationQueue.isEmpty() && !isQueueRunning){
        isQueueRunning = true;
        updateGpsDataForOnTheWaySequential(mLocationQueue.element());
      }
    }
    else {
      isQueueRunning=false;
    }
  }

  /**
   * Ride-mode listener handed to FusedProvider: it stores the fix and its timestamp, then posts
   * the fix immediately.
   */
  private LocationListener fusedLocationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      LogHelper.informationLog("Location Update Called FUSED"+ (new DateTime().toString()));
      if(location==null)
        return;

      lantitude = location.getLatitude();
      longitude = location.getLongitude();
      // date must be set before posting, because getJsonArray reads it for each point's datetime
      // field.
      date =DateHelper.getInstance().getDateString(new Date());
      Log.i("Date : ", date);
      if(!isRegularUpdate)
        updateGpsDataForOnTheWaySequential(location);
    }
  };

  /**
   * Platform listener handed to LocationProvider in regular mode: the first fix starts the timer
   * through updateGpsForRegular, and later fixes only refresh the stored coordinates.
   */
  private android.location.LocationListener locationListener = new android.location.LocationListener() {
    public void onLocationChanged(Location location) {
      LogHelper.informationLog("Location Changed");
      if(location==null)
        return;
      lantitude = location.getLatitude();
      longitude = location.getLongitude();
      if(!isRegularUpdate) {
        mLocationQueue.add(location);
        startLocationUpdateQueue();
      }
      else
        updateGpsForRegular();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {}

    public void onProviderEnabled(String provider) {}

    public void onProviderDisabled(String provider) {}

    private void updateGpsDataForOnTheWay(Location location){
      ArrayList<LocationModel> modelArrayList=new ArrayList<>();
      modelArrayList.add(new LocationModel(lantitude,longitude));
      sendData(mBookingId,getJsonArray(modelArrayList));
    }

    private void updateGpsForRegular() {
      // A TimerTask can be scheduled only once, so the null check keeps later fixes from
      // scheduling mUpdateTimerTask again.
      if(mTimer==null) {
        mTimer = new Timer();
        mTimer.schedule(mUpdateTimerTask, 2000L, UPDATE_INTERVAL);
      }
    }

  };


  /**
   * Wraps one fix in a single-element list and posts it as a JSON array against mBookingId.
   */
  private void updateGpsDataForOnTheWaySequential(Location location){
    ArrayList<LocationModel> modelArrayList=new ArrayList<>();
    modelArrayList.add(new LocationModel(location.getLatitude(),location.getLongitude()));
      sendData(mBookingId,getJsonArray(modelArrayList));
  }

  /**
   * Each model becomes {latitude, longitude, datetime}, and every entry shares the current date
   * string. NaN or infinite coordinates make put throw JSONException, which lands in the catch and
   * yields an empty string.
   */
  private String getJsonArray(ArrayList<LocationModel> modelArrayList){

    try {
      JSONArray global=new JSONArray();

      for (LocationModel model : modelArrayList) {
        JSONObject object = new JSONObject();
        object.put("latitude",model.latitude);
        object.put("longitude",model.longitude);
        object.put("datetime",date);
        global.put(object);
      }
      LogHelper.debugLog("Location Json Array --- >"+global.toString());
      return global.toString();
    }
    catch (Exception ex){
      ex.printStackTrace();
    }
    return "";
  }
  private void updateGpsDataForOnTheWayTest(){
    if(points!=null){
    ArrayList<LocationModel> modelArrayList=new ArrayList<>();
    modelArrayList.add(new LocationModel(points.get(idx).latitude,points.get(idx).longitude));
    sendData(mBookingId,getJsonArray(modelArrayList));
    idx++;}
  }

  /**
   * Build.SERIAL reports "unknown" when the serial is unavailable, and the secure ANDROID_ID is
   * returned in that case.
   */
  public static String getUniqueDeviceId(Context ctx) {
    if (!"unknown".equals(Build.SERIAL)) {
      return Build.SERIAL;
    } else {
      return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
  }

  /**
   * Ride-mode post with action SaveDriverGPS, device id, booking id and the JSON array string; the
   * call is asynchronous and results are only logged, so a failed point is not sent again.
   */
  public void sendData(int bookingId,String data){
    apiClient.updateGPSPoints("SaveDriverGPS",deviceId,bookingId,data).enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if(response.body()!=null)
          LogHelper.debugLog(response.body().toString());
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        LogHelper.debugLog("error");
      }
    });
  }

  /**
   * Regular-mode post with action UpdateDriverCurrentLocation, driver id and raw coordinates; only
   * HTTP 200 responses are logged.
   */
  private void sendData(int id,double lantitude,double longitude){
    apiClient.updateGPSPointsRegularInterval("UpdateDriverCurrentLocation",id,lantitude,longitude).enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if(response.code()==200){
          LogHelper.debugLog(response.body().toString());
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        LogHelper.debugLog(t.getMessage());
      }
    });
  }


  private int idx = 0;
  /**
   * Route positions filled by setPoints; null until a route has been parsed.
   */
  private ArrayList<LatLng> points;

  private void getDirectionPoints(LatLng origin, LatLng destination){
    IApiInterface apiInterface =  ApiClient.getMapClient().create(IApiInterface.class);

    apiInterface.getMapsPoints(getStringFromLatLng(origin),getStringFromLatLng(destination),false).enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // An error status has no body and is handled as a failure.
        if (!response.isSuccessful()) {
          onFailure(call, new HttpException(response));
          return;
        }
        try {
          JSONObject jsonObject = new JSONObject(response.body().string());
          LogHelper.informationLog(jsonObject.toString());
          DirectionJsonParser parser = new DirectionJsonParser();

          // Starts parsing data
          List<List<HashMap<String, String>>> routes = parser.parse(jsonObject);
          setPoints(routes);

        } catch (IOException | JSONException e) {
          e.printStackTrace();
        }

      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {

      }
    });
  }


  /**
   * Formats as "lat,lng", e.g. LatLng(12.5, 77.25) becomes "12.5,77.25".
   */
  private String getStringFromLatLng(LatLng latLng) {
    return latLng.latitude + "," + latLng.longitude;
  }

  /**
   * points is replaced for each route, so after the loop it holds only the last route's positions;
   * with an empty routes list it stays null.
   */
  public void setPoints(List<List<HashMap<String, String>>> routes){
    points = null;


    // traversing through routes
    for (int i = 0; i < routes.size(); i++) {
      points = new ArrayList<>();
      List<HashMap<String, String>> path = routes.get(i);

      for (int j = 0; j < path.size(); j++) {
        HashMap<String, String> point = path.get(j);


        // A missing key makes parseDouble throw NullPointerException, and a malformed value makes
        // it throw NumberFormatException.
        double lat = Double.parseDouble(point.get("lat"));
        double lng = Double.parseDouble(point.get("lng"));
        LatLng position = new LatLng(lat, lng);
        points.add(position);

      }

    }
  }
}
