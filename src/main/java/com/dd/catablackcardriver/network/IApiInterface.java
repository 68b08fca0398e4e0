/*
 * Declares the Retrofit calls the driver app makes to its back end. Almost every method posts to
 * the one handler path and picks the server operation by the string passed as action, with the
 * remaining arguments sent as form fields in the request body. Every method returns the raw
 * response body, so callers parse the JSON themselves, as RideNowSwitchHandler does with the
 * Status and ErrorMessage keys. Calling a method only builds a Call; nothing is sent until enqueue
 * or execute runs it, and each Call can run once. The @Field and @Query names are the exact wire
 * keys, whatever the Java parameter is called.
 */
package com.dd.catablackcardriver.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IApiInterface {


    /**
     * Form-encoded like the other calls, so the password travels in the body and not in the URL.
     * The int arguments are written as decimal text.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> registerDriver(@Field("action") String action,
                                      @Field("firstName") String firstName,
                                      @Field("lastName") String lastName,
                                      @Field("email") String email,
                                      @Field("password") String password,
                                      @Field("phone") String phone,
                                      @Field("countryCode") String countryCode,
                                      @Field("vehicleLiscence") String vehicleLiscence,
                                      @Field("companyName") String companyName,
                                      @Field("vehicleId") int vehicleId,
                                      @Field("vehicleTypeId") int vehivleTypeId);


    /**
     * Sends the email together with the code the user entered. The code stays a String, so a code
     * such as 0420 keeps its leading zero instead of becoming 420.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> verifyOtp(@Field("action") String action,
                                 @Field("email") String email,
                                 @Field("otp") String otp);

    /**
     * The key on the wire is countryCode even though the parameter is named countrcoode; only the
     * annotation value reaches the server.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> resendOtp(@Field("action") String action,
                                 @Field("email") String email,
                                 @Field("countryCode") String countrcoode,
                                 @Field("phone") String phone);

    /**
     * The value passed as deviceType is sent under the key deviceTokenIphone, next to deviceToken,
     * and both travel in the same form body as the credentials.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> loginDriver(@Field("action") String action,
                                   @Field("email") String email,
                                   @Field("password") String password,
                                   @Field("deviceToken") String deviceToken,
                                   @Field("deviceTokenIphone") String deviceType);

    /**
     * Not form-encoded: action is added to the URL query string and the POST goes out with an
     * empty body, so no other filter value can be passed here.
     */
    @POST("servicehandler.ashx")
    Call<ResponseBody> getAllVehicles(@Query("action") String action);


    /**
     * Only the email is sent; unlike the account calls below, no driverId is needed.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> forgotPassword(@Field("action") String action,
                                      @Field("email") String email);


    /**
     * Both passwords travel in the form body, and driverId selects the account, so the caller must
     * already hold the logged-in driver's id.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> changePassword(@Field("action") String action,
                                      @Field("oldPassword") String oldPassword,
                                      @Field("newPassword") String newPassword,
                                      @Field("driverId") int driverId);

    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> logoffDriver(@Field("action") String action,
                                    @Field("driverId") int driverId);


    /**
     * Retrofit writes the boolean as the text true or false. RideNowSwitchHandler calls this with
     * the action SwitchRideNow and the cached driver id.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> switchRideNowOption(@Field("action") String action,
                                    @Field("driverId") int driverId,
                                           @Field("isRideNow") boolean isRideNow);


    /**
     * Sends a single position per request. Doubles are written with Double.toString, so 51.5 goes
     * out as 51.5 and 10 goes out as 10.0.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> updateGPSPointsRegularInterval(@Field("action") String action,
                                                      @Field("driverId") int driverId,
                                                      @Field("latitude") double latitude,
                                                      @Field("longitude") double longitude);


    /**
     * The image travels as one base64 text field. Form encoding percent-escapes its +, / and =
     * characters, so the bytes on the wire can exceed the length of the base64 text.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> uploadSignature(@Field("action") String action,
                                       @Field("bookingId") int bookingId,
                                       @Field("base64image") String base64image);


    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> getDriverProfile(@Field("action") String action,
                                        @Field("driverId") int driverId);


    /**
     * bookingIds is a single text field, so any list of ids must already be joined into one string
     * before the call.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> getPendingBooking(@Field("action") String action, @Field("driverId") int driverId, @Field("bookingIds") String bookingIds);


    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> deleteCompletedBookingByDriver(@Field("action") String action, @Field("bookingId") int bookingId);

    /**
     * Cancelling sends the driver's current coordinates along with the booking and driver ids,
     * just as accepting, no-show and the status calls below do.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> cancelRideNowBookingByDriver(@Field("action") String action,
                                                    @Field("bookingId") int bookingId,
                                                    @Field("driverId") int driverId,
                                                    @Field("latitude") double latitude,
                                                    @Field("longitude") double longitude);

    /**
     * The key is lower-case bookingid, as in getBookingDetails, unlike the bookingId key used by
     * the other booking calls.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> getDriverPreviewDetails(@Field("action") String action, @Field("bookingid") int bookingid);


    /**
     * Nothing in this interface enforces an order between markAccepted, markOTW, markArrived,
     * markPOB, markDone and markProceedToCharges; each one is an independent request.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> markAccepted(@Field("action") String action,
                                    @Field("bookingId") int bookingId,
                                    @Field("driverId") int driverId,
                                    @Field("latitude") double latitude,
                                    @Field("longitude") double longitude);

    /**
     * DateTime is sent as given, with a capital D in the key, so its format is whatever text the
     * caller builds.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> markOTW(@Field("action") String action,
                               @Field("bookingId") int bookingId,
                               @Field("driverId") int driverId,
                               @Field("latitude") double latitude,
                               @Field("longitude") double longitude,
                                @Field("DateTime") String dateTime);

    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> markArrived(@Field("action") String action,
                                   @Field("bookingId") int bookingId,
                                   @Field("driverId") int driverId,
                                   @Field("latitude") double latitude,
                                   @Field("longitude") double longitude,
                                   @Field("DateTime") String dateTime);

    /**
     * extraHours is a double, so a fractional value such as 1.5 hours goes out as 1.5.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> updateExtraHours(@Field("action") String action,
                                        @Field("bookingId") int bookingId,
                                        @Field("extraHours") double extraHours);


    /**
     * Sends only the two ids, with no coordinates or timestamp, unlike the on-the-way and arrival
     * calls.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> markPOB(@Field("action") String action,
                               @Field("bookingId") int bookingId,
                               @Field("driverId") int driverId);


    /**
     * The drop-off time is caller-formatted text sent under its own key, dropOffDateTime, not
     * DateTime.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> markDone(@Field("action") String action,
                                @Field("bookingId") int bookingId,
                                @Field("driverId") int driverId,
                                @Field("dropOffDateTime") String dropOffDateTime);

    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> markProceedToCharges(@Field("action") String action,
                                            @Field("bookingId") int bookingId,
                                            @Field("driverId") int driverId);


    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> getAccepetedRides(@Field("action") String action,
                                         @Field("driverId") int driverId);

    /**
     * Mixed encoding: action goes in the URL query string while the ids and coordinates go in the
     * form body. Most other calls put action in the body.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> markNoShow(@Query("action") String action,
                                  @Field("bookingId") int bookingId,
                                  @Field("driverId") int driverId,
                                  @Field("latitude") double latitude,
                                  @Field("longitude") double longitude);

    /**
     * A GET with action as the only query parameter, so no driver or booking id is sent with it.
     */
    @GET("servicehandler.ashx")
    Call<ResponseBody> getAdditionalFeatures(@Query("action") String action);

    /**
     * rating is an int and comments is free text. A null comments value is left out of the body by
     * Retrofit rather than sent empty.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> rateDriver(@Field("action") String action,
                                  @Field("bookingId") int bookingId,
                                  @Field("driverId") int driverId,
                                  @Field("passengerId") int passengerId,
                                  @Field("rating") int rating,
                                  @Field("comments") String comments);

    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> getPassengerCreditCardInformation(@Field("action") String action,
                                                         @Field("passengerId") int passengerId);

    /**
     * The distance is sent as a double for the given booking. Any charge comes back only in the
     * raw response body, which the caller must parse.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> getTravelledMilesCharges(@Field("action") String action,
                                                @Field("bookingId") int bookingId,
                                                @Field("totalMilesTraveled") double totalMilesTraveled);

    /**
     * All eight amounts from amountForToll to gratuity, discount included, are primitive doubles,
     * so every one of them is always present in the body; an unused charge goes out as 0.0.
     * paymentProfileId and the customer profile id string travel together with them.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> chargeBooking(@Field("action") String action,
                                     @Field("bookingId") int bookingId,
                                     @Field("amountForToll") double amountForToll,
                                     @Field("parking") double parking,
                                     @Field("extraStop") double extraStop,
                                     @Field("waiting") double waiting,
                                     @Field("additionalExecutiveProtectionCharges") double additionalExecutiveProtectionCharges,
                                     @Field("discount") double discount,
                                     @Field("misc2") double misc2,
                                     @Field("gratuity") double gratuity,
                                     @Field("paymentProfileId") int paymentProfileId,
                                     @Field("stripeCustomerProfileId") String stripeCustomerProfileId);


    /**
     * Card number, cvv, zip code and expiry are Strings, so leading zeros survive, and they travel
     * in the form body rather than the URL. Any null String argument is dropped from the body by
     * Retrofit.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> addCreditCard(@Field("action") String action,
                                     @Field("firstName") String firstName,
                                     @Field("lastName") String lastName,
                                     @Field("cardType") String cardType,
                                     @Field("cardNumber") String cardNumber,
                                     @Field("cvv") String cvv,
                                     @Field("zipCode") String zipCode,
                                     @Field("passengerId") int passengerId,
                                     @Field("expirationDate") String expirationDate,
                                      @Field("billingAddress") String billingAddress,
                                      @Field("billingCity") String billingCity,
                                      @Field("billingState") String billingState,
                                      @Field("billingCountry") String billingCountry);


    /**
     * Takes the same fields as addCreditCard, plus passengerCreditCardId, which names the stored
     * card being replaced.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> replaceCreditCard(@Field("action") String action,
                                         @Field("firstName") String firstName,
                                         @Field("lastName") String lastName,
                                         @Field("cardType") String cardType,
                                         @Field("cardNumber") String cardNumber,
                                         @Field("cvv") String cvv,
                                         @Field("zipCode") String zipCode,
                                         @Field("passengerId") int passengerId,
                                         @Field("passengerCreditCardId") int passengerCreditCardId,
                                         @Field("expirationDate") String expirationDate,
                                         @Field("billingAddress") String billingAddress,
                                         @Field("billingCity") String billingCity,
                                         @Field("billingState") String billingState,
                                         @Field("billingCountry") String billingCountry);

    /**
     * The message text is URL-encoded into the form body, so spaces and punctuation are escaped on
     * the wire.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> sendSmsToPassenger(@Field("action") String action,
                                          @Field("passengerId") int passengerId,
                                          @Field("message") String message);


    /**
     * Unlike updateGPSPointsRegularInterval, which sends one coordinate pair per driver, this
     * sends all positions as one prebuilt string tied to a booking and a device token.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> updateGPSPoints(@Field("action") String action,
                                       @Field("deviceToken") String deviceToken,
                                       @Field("bookingId") int bookingId,
                                       @Field("driverPositions") String driverPositions);

    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> getBookingDetails(@Field("action") String action,
                                         @Field("bookingid") int bookingid);

    /**
     * The only call on another path: a GET to directions/json, resolved against the base URL of
     * the Retrofit instance that created this interface. origin and destination go as query text
     * and sensor as true or false.
     */
    @GET("directions/json")
    Call<ResponseBody> getMapsPoints(@Query("origin") String origin,
                              @Query("destination") String destination,
                              @Query("sensor") boolean sensor);


    /**
     * picture and vehiclePhoto are text fields in the same body as the profile data, so the caller
     * must already have encoded any images as strings.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> updateDriverProfile(@Field("action") String action,
                                           @Field("driverId") int driverId,
                                           @Field("email") String email,
                                           @Field("firstName") String firstName,
                                           @Field("lastName") String lastName,
                                           @Field("phoneNumber") String phoneNumber,
                                           @Field("picture") String picture,
                                           @Field("vehiclePhoto") String vehiclePhoto,
                                           @Field("countryCode") String countryCode,
                                           @Field("companyName") String companyName);


    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> getChangeCarData(@Field("action") String action, @Field("driverId") int driverId);

    /**
     * The keys are sent exactly as written, including addtionalInfo and the capitalised
     * VehicleLicenseNo.
     */
    @FormUrlEncoded
    @POST("servicehandler.ashx")
    Call<ResponseBody> changeCar(@Field("action") String action,
                                 @Field("driverId") int driverId,
                                 @Field("vehicleId") int vehicleId,
                                 @Field("addtionalInfo") String addtionalInfo,
                                 @Field("vehiclePhoto") String vehiclePhoto,
                                 @Field("vehicleTypeId") int vehicleTypeId,
                                 @Field("VehicleLicenseNo") String VehicleLicenseNo);
}
