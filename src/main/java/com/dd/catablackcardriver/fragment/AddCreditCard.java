/*
 * Lets the user type or camera-scan a payment card, validates it, and sends it to the server as a
 * new card or as a replacement for the session's current card. onViewCreated wires every view and
 * listener through initializeViews. Tapping a card-type button records selectedCard and repaints
 * the borders, and the add button runs validateFields before addCard. addCard splits the name,
 * picks a card-type label and hands off to addCreditCard or replaceCreditCard according to
 * serviceIdentifier; both share the same response handling and close the progress dialog on each
 * outcome they handle. Scanning passes through a camera permission check, then card.io, whose
 * result fills the form fields.
 */
package com.dd.catablackcardriver.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DateKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dd.catablackcardriver.MainActivity;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.utility.DateHelper;
import com.dd.catablackcardriver.utility.ExpirayDateValitor;
import com.dd.catablackcardriver.utility.Helpers;
import com.dd.catablackcardriver.utility.Permissions;
import com.dd.catablackcardriver.utility.UiHelpers;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.IOException;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AddCreditCard extends BaseFragment implements View.OnClickListener, TextWatcher {

    /**
     * Request codes are matched again in onRequestPermissionsResult and onActivityResult. The card
     * constants start at 1, so the default byte 0 of selectedCard means no type has been chosen.
     */
    private static final int MY_SCAN_REQUEST_CODE = 22;
    private static final int CAMERA_REQUEST_PERMISSION = 23;
    private static final byte VISA = 1;
    private static final byte MASTER = 2;
    private static final byte AMERICAN_EXPRESS = 3;
    private static final byte DISCOVER = 4;


    ImageButton visa, master, americanExpress, discover;
    ImageButton scanCard;
    Button addCard, cancel;
    RelativeLayout borderVisa, borderMaster, borderAmerican, borderDiscover;
    EditText expireDate, name, cardNo, securityCode, zipCode;
    ExpirayDateValitor dateValitor;
    /**
     * Holds one of the four card constants, set only by the card-type buttons. It stays 0 until
     * one is tapped, and validateFields rejects 0.
     */
    private byte selectedCard;
    CustomToast ctoast;
    /**
     * 0 when the session had no current credit card at view setup, which means add a new card. 1
     * when it had one, which means replace it. It is set once in initializeViews and picks both
     * the request and the progress text.
     */
    private int serviceIdentifier;
    /**
     * Both profile ids are filled only from a successful add or replace response.
     */
    String customerProfileId;
    String paymentProfileId;
    IApiInterface mApiClient;
    /**
     * Stays 0 when the session has no current ride, and is then sent to the server as 0.
     */
    private int passengerId;


    public AddCreditCard() {

        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_credit_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeViews();

    }


    /**
     * Looks views up through the activity rather than through the inflated view, so every id must
     * resolve in the activity's current view hierarchy.
     */
    private void initializeViews() {

        scanCard = getActivity().findViewById(R.id.scancard);
        name = getActivity().findViewById(R.id.name);
        cardNo = getActivity().findViewById(R.id.cardno);
        expireDate = getActivity().findViewById(R.id.expiredate);
        zipCode = getActivity().findViewById(R.id.zipcode);
        securityCode = getActivity().findViewById(R.id.securitycode);
        addCard = getActivity().findViewById(R.id.addcard);
        cancel = getActivity().findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        addCard.setOnClickListener(this);
        scanCard.setOnClickListener(this);
        visa = getActivity().findViewById(R.id.visa);
        master = getActivity().findViewById(R.id.master);
        americanExpress = getActivity().findViewById(R.id.americanexpress);
        discover = getActivity().findViewById(R.id.discover);
        dateValitor = new ExpirayDateValitor();
        expireDate.addTextChangedListener(dateValitor);
        // setFilters replaces any earlier filters. DateKeyListener drops characters not accepted
        // in dates, and the validator then filters what remains.
        expireDate.setFilters(new InputFilter[]{new DateKeyListener(), dateValitor});
        expireDate.setInputType(InputType.TYPE_CLASS_PHONE);

        // This fragment's own watcher is registered after the validator's and only reports an
        // invalid complete date.
        expireDate.addTextChangedListener(this);

        visa.setOnClickListener(this);
        master.setOnClickListener(this);
        americanExpress.setOnClickListener(this);
        discover.setOnClickListener(this);
        scanCard.setOnClickListener(this);

        // Each card button's parent must be a RelativeLayout or the cast fails. These containers
        // are the borders that refreshCardViews recolours.
        borderVisa = (RelativeLayout) visa.getParent();
        borderAmerican = (RelativeLayout) americanExpress.getParent();
        borderDiscover = (RelativeLayout) discover.getParent();
        borderMaster = (RelativeLayout) master.getParent();

        // Example: with no stored card this is 0, so addCard later shows the adding text and calls
        // addCreditCard.
        serviceIdentifier = AppController.getmCurrentSession().getCurrentCreditCard() == null ? 0 : 1;

        ctoast = new CustomToast(getContext());
        mApiClient = ApiClient.getClient().create(IApiInterface.class);

        // Without a current ride, passengerId keeps its default of 0.
        if (AppController.getmCurrentSession().getCurrentRide() != null)
            passengerId = AppController.getmCurrentSession().getCurrentRide().getPassengerId();


    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.master:
                // The highlight and the stored type change together, so the highlighted border
                // matches selectedCard.
                refreshCardViews(R.id.master);
                selectedCard = MASTER;
                break;
            case R.id.visa:
                refreshCardViews(R.id.visa);
                selectedCard = VISA;
                break;
            case R.id.discover:
                refreshCardViews(R.id.discover);
                selectedCard = DISCOVER;

                break;
            case R.id.americanexpress:
                refreshCardViews(R.id.americanexpress);
                selectedCard = AMERICAN_EXPRESS;

                break;
            case R.id.scancard:
                //ScanCreditCard
                checkCameraPermission();

                break;
            case R.id.cancel:
                // Cancel leaves through the activity's back handling without sending anything.
                getActivity().onBackPressed();
                break;
            case R.id.addcard:
                // addCard runs only when every check passes. A failing check has already shown its
                // own message.
                if (validateFields()) {
                    addCard();
                }
                break;
        }

    }

    /**
     * Runs the checks in a fixed order: name, card number, expiry, security code, zip, then card
     * type. It stops at the first failure and shows only that message. Each helper returns a
     * message string that equals the validated text when the input passes.
     */
    private boolean validateFields() {
        String message;

        if (!(message = Helpers.validateNameField(name.getText().toString(), getString(R.string.fullname), getContext())).equals(getString(R.string.validated))) {
            ctoast.showToast(message);
            return false;
        }


        if (!(message = Helpers.validateCardNumber(cardNo.getText().toString(), getContext(), 16, 15)).equals(getString(R.string.validated))) {
            ctoast.showToast(message);
            return false;

        }


        if (!(message = Helpers.validateDate(expireDate.getText().toString(), getContext())).equals(getString(R.string.validated))) {
            ctoast.showToast(message);
            return false;

        }


        if (!(message = Helpers.validateSecurityCode(securityCode.getText().toString(), getContext())).equals(getString(R.string.validated))) {
            ctoast.showToast(message);
            return false;
        }

        if (!(message = Helpers.validateZipCode(zipCode.getText().toString())).equals("validated")) {
            ctoast.showToast(message);
            return false;
        }


        // The card type is checked last, so a missing type is reported only after all text fields
        // pass.
        if (selectedCard == 0) {
            ctoast.showToast(R.string.error_no_card_type_selected);
            return false;

        }


        return true;
    }

    /**
     * Scans at once if camera permission is already held. Otherwise it asks for permission, and
     * the flow resumes in onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        if (Permissions.isCameraPermissionAllowed(getContext()))
            scanCard();
        else
            Permissions.showPermissionsDialogForFragment(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST_PERMISSION) {
            // Only the camera permission is requested, so only the first result is checked. A
            // denial or an empty result leaves the form unchanged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanCard();
            }
        }

    }

    private void scanCard() {
        // Asks the scanner to require expiry and CVV but not postal code. The result comes back to
        // onActivityResult under MY_SCAN_REQUEST_CODE.
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);

        // customize these values to suit your needs
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        // MY_SCAN_REQUEST_CODE is arbitrary and is only used within this activity.
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resultDisplayStr;
        if (requestCode == MY_SCAN_REQUEST_CODE) {
            // A missing intent or a missing scan result takes the cancelled branch, and the form
            // is left as it was.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
                resultDisplayStr = getString(R.string.cardonc) + scanResult.getRedactedCardNumber() + getString(R.string.nline);
                // The formatted number is written as is; addCard later trims only its ends before
                // sending.
                cardNo.setText(scanResult.getFormattedCardNumber());
                // The name field is overwritten only when the scanner supplied a cardholder name.
                if (scanResult.cardholderName != null) {
                    name.setText(scanResult.cardholderName);

                }

                if (scanResult.isExpiryValid()) {
                    resultDisplayStr += getString(R.string.expirationdatec) + scanResult.expiryMonth + "/" + scanResult.expiryYear + getString(R.string.nline);
                    // Keeps the year from its third character on. For example, month 3 and year
                    // 2027 give "27" and the field text "3/27", with the month not zero-padded.
                    String shortYear = String.valueOf(scanResult.expiryYear).substring(2);

                    expireDate.setText(scanResult.expiryMonth + "/" + shortYear);

                }


                if (scanResult.cvv != null) {
                    resultDisplayStr += getString(R.string.cvvhas) + scanResult.cvv.length() + getString(R.string.digits) + getString(R.string.nline);
                    // The CVV goes straight into the security code field and is later sent as
                    // typed.
                    securityCode.setText(scanResult.cvv);

                }

                if (scanResult.postalCode != null) {
                    resultDisplayStr += getString(R.string.postalcode) + scanResult.postalCode + getString(R.string.nline);

                }
            } else {
                resultDisplayStr = getString(R.string.scancancelled);
            }
        }
    }

    @Override
    public int getNameID() {
        return R.string.taddnewcard;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Ignores any editable other than the expiry field's own text.
        if (s == expireDate.getText()) {

            // Warns only once the validator reports a complete entry that is not valid, so partial
            // typing never raises the toast.
            if (dateValitor.hasFullLength() && !dateValitor.isValid()) {
                ctoast.showToast(R.string.error_invalid_credit_card_date);
            }
        }

    }

    private void addCard() {
        String firstname;
        String lastname;
        // Splits the name on single spaces. "Ann Lee" gives first name "Ann" and last name "Lee".
        // "Ann" or "Ann Marie Lee" puts the whole text in the first name and leaves the last name
        // empty.
        String[] fullName = name.getText().toString().split(" ");
        if (fullName.length == 2) {
            firstname = fullName[0];
            lastname = fullName[1];

        } else {
            firstname = name.getText().toString();
            lastname = "";

        }

        String cardname;

        // selectedCard is 1 to 4 here because validateFields rejected 0 before addCard ran. The
        // label sent is the localized string for that type.
        if (selectedCard == VISA) {
            cardname = getString(R.string.visa);
        } else if (selectedCard == MASTER) {
            cardname = getString(R.string.master);
        } else if (selectedCard == AMERICAN_EXPRESS) {
            cardname = getString(R.string.americanexpress);
        } else if (selectedCard == DISCOVER) {
            cardname = getString(R.string.discover);
        } else {
            cardname = getString(R.string.visa);
        }


        // The dialog text matches the request about to be sent. Both callbacks of that request
        // hide it again.
        UiHelpers.showProgressDialog(getActivity(), "", getString(serviceIdentifier == 0 ? R.string.addingcard : R.string.updatingcard));


        // The choice comes from serviceIdentifier as fixed at view setup, not from the session's
        // state at this moment.
        if (serviceIdentifier == 0)
            addCreditCard(firstname, lastname, cardname);

        else
            replaceCreditCard(firstname, lastname, cardname);

    }

    /**
     * Sends the edited card together with the id of the session's current card. That card existed
     * when serviceIdentifier was set to 1, which is the only case that reaches this method. The
     * trailing address arguments are fixed constants.
     */
    private void replaceCreditCard(String firstName, String lastName, String cardName) {

        mApiClient.replaceCreditCard("UpdateExistingCreditCardInfoOfPassenger", firstName, lastName, cardName, cardNo.getText().toString().trim(), securityCode.getText().toString(), zipCode.getText().toString(), passengerId, AppController.getmCurrentSession().getCurrentCreditCard().getCreditCardId(), getExpiryDate(), "address", "", "", "").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body and is handled as a failure.
                if (!response.isSuccessful()) {
                    // Routes error statuses through onFailure, so the dialog is hidden and the
                    // HTTP error message shown in one place.
                    onFailure(call, new HttpException(response));
                    return;
                }

                // Hidden before parsing, so a malformed body cannot leave the dialog open; parse
                // errors only print a stack trace.
                UiHelpers.hideProgressDialog();

                try {

                    JSONObject jsonResonse = new JSONObject(response.body().string());

                    // A "Status" key marks a server-side error, and its "ErrorMessage" is shown.
                    // Its absence means success, and the body must then carry both profile ids, or
                    // getString throws and the toast is skipped.
                    if (!(jsonResonse.has("Status"))) {

                        //Receive customerProfileID and paymentProfileID
                        customerProfileId = jsonResonse.getString("CustomerProfileId");
                        paymentProfileId = jsonResonse.getString("PaymentProfileId");

                        ctoast.showToast(R.string.success_credit_card_update);

                        // Navigates back only when hosted by MainActivity; under any other host
                        // the form stays open.
                        if (getActivity() instanceof MainActivity)
                            getActivity().onBackPressed();


                    } else
                        ctoast.showToast(jsonResonse.getString("ErrorMessage"));


                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                UiHelpers.hideProgressDialog();
                ctoast.showToast(t.getMessage());
            }
        });
    }

    /**
     * Same flow and response handling as replaceCreditCard, but no card id is sent and the action
     * name differs. It also shows the same success text.
     */
    private void addCreditCard(String firstName, String lastName, String cardName) {

        mApiClient.addCreditCard("AddNewCreditCard", firstName, lastName, cardName, cardNo.getText().toString().trim(), securityCode.getText().toString(), zipCode.getText().toString(), passengerId, getExpiryDate(), "address", "", "", "").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body and is handled as a failure.
                if (!response.isSuccessful()) {
                    // Error statuses again go through onFailure, which hides the dialog and shows
                    // the exception message.
                    onFailure(call, new HttpException(response));
                    return;
                }

                // The dialog closes before parsing, for the same reason as in replaceCreditCard.
                UiHelpers.hideProgressDialog();

                try {

                    JSONObject jsonResonse = new JSONObject(response.body().string());

                    if (!(jsonResonse.has("Status"))) {

                        //Receive customerProfileID and paymentProfileID
                        customerProfileId = jsonResonse.getString("CustomerProfileId");
                        paymentProfileId = jsonResonse.getString("PaymentProfileId");

                        ctoast.showToast(R.string.success_credit_card_update);

                        if (getActivity() instanceof MainActivity)
                            getActivity().onBackPressed();


                    } else
                        ctoast.showToast(jsonResonse.getString("ErrorMessage"));


                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                UiHelpers.hideProgressDialog();
                ctoast.showToast(t.getMessage());
            }
        });

    }

    private String getExpiryDate() {
        // Parses the field text into a Date through DateHelper, formats it back with DateHelper's
        // own format, and keeps only the text before the first space.
        Date date = DateHelper.getDateForString(expireDate.getText().toString());

        return DateHelper.getInstance().getDateString(date).split(" ")[0];
    }

    private void refreshCardViews(int imagebutton) {
        // Gives the chosen card's container the Unselected colour and the other three
        // white_transparent. An id outside the four card buttons changes nothing.
        switch (imagebutton) {
            case R.id.visa:
                borderDiscover.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                borderVisa.setBackgroundColor(getResources().getColor(R.color.Unselected));
                borderAmerican.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                borderMaster.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                break;
            case R.id.master:
                borderDiscover.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                borderVisa.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                borderAmerican.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                borderMaster.setBackgroundColor(getResources().getColor(R.color.Unselected));

                break;
            case R.id.americanexpress:
                borderDiscover.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                borderVisa.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                borderAmerican.setBackgroundColor(getResources().getColor(R.color.Unselected));
                borderMaster.setBackgroundColor(getResources().getColor(R.color.white_transparent));

                break;
            case R.id.discover:
                borderDiscover.setBackgroundColor(getResources().getColor(R.color.Unselected));
                borderVisa.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                borderAmerican.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                borderMaster.setBackgroundColor(getResources().getColor(R.color.white_transparent));

                break;
        }

    }


}
