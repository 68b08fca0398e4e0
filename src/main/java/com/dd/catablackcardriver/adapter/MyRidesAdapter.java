/*
 * Shows the driver's rides in a RecyclerView. Each row has the pickup and destination, a status
 * label with a status-colored background, and the pickup date and time. setData supplies the list
 * and a button id that picks the view mode. R.id.btn_accepted shows passenger details and a cancel
 * button, and any other id hides them. Bookings with stops show the first stop in the destination
 * slot and can show a second stop. The next button stores the ride in the current session and
 * opens RideInfoFragment through the hosting BaseClass activity. The cancel button asks
 * MyRidesFragment to show its delete dialog.
 */
package com.dd.catablackcardriver.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.catablackcardriver.BaseClass;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.fragment.BaseFragment;
import com.dd.catablackcardriver.fragment.MyRidesFragment;
import com.dd.catablackcardriver.fragment.RideInfoFragment;
import com.dd.catablackcardriver.model.RideModel;
import com.dd.catablackcardriver.utility.Common;
import com.dd.catablackcardriver.utility.Helpers;
import com.dd.catablackcardriver.utility.SpannableHelper;
import com.dd.catablackcardriver.utility.UiHelpers;

import java.util.ArrayList;

public class MyRidesAdapter extends RecyclerView.Adapter<MyRidesAdapter.ViewHolderInner> {

    private boolean isAnimated = false;
    private int mType;
    /**
     * Starts empty, so getItemCount returns 0 before the first setData.
     */
    private ArrayList<RideModel> list = new ArrayList<>();
    private Context context;
    private BaseFragment mCurrentFragment;

    public MyRidesAdapter(Context context, BaseFragment baseFragment) {
        this.context = context;
        this.mCurrentFragment = baseFragment;
    }

    /**
     * The list is kept by reference and a null list keeps the current one. The caller's lists are
     * left as they are.
     */
    public void setData(ArrayList<RideModel> list, int id) {
        if (this.list == null)
            this.list = list;
        if (list != null) {
            this.list = list;
        }
        // mType is compared with R.id.btn_accepted on each bind. notifyDataSetChanged redraws
        // every row even when the list is unchanged, so a new mode applies at once.
        this.mType = id;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolderInner onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_my_rides, null);
        return new ViewHolderInner(v);
    }

    @Override
    public void onBindViewHolder(ViewHolderInner inner, int i) {
        RideModel rideModel = list.get(i);

        inner.toName.setText(rideModel.getToLocationName());
        inner.toAddress.setText(rideModel.getToLocationAddress());
        inner.fromName.setText(rideModel.getFromLocationName());
        inner.fromAddress.setText(rideModel.getFromLocationAddress());
        inner.status.setText(Common.getStatusFromId(rideModel.getBookingStatusId()));
        // The amount is shown with a "Total: $" prefix, and its visibility is decided further
        // down.
        inner.totalAmount.setText("Total: $" + UiHelpers.convert2Decimal(rideModel.getTotalAmount()));
        // The status background is built at run time from the color mapped to the booking status
        // id.
        inner.status.setBackground(Common.getRunTimeDrawable(ContextCompat.getColor(context, Common.getColorIdFromStatusID(rideModel.getBookingStatusId()))));
        inner.date.setText(Common.getDateForDisplay(rideModel.getPickUpDateString()));
        // The converted time must contain a space: the first part goes to time and the second to
        // amPm, so input "a b" gives "a" and "b". Without a space, the [1] lookup throws
        // ArrayIndexOutOfBoundsException.
        inner.time.setText(Helpers.convertTo24(rideModel.getPickUpTimeString()).split(" ")[0]);
        inner.amPm.setText(Helpers.convertTo24(rideModel.getPickUpTimeString()).split(" ")[1]);

        if (mType == R.id.btn_accepted) {
            setAcceptedTypeView(inner, rideModel);
        }
        else {
            setBookingTypeView(inner);
        }
        // Copies the cancel button's visibility to its label, so it must run after
        // setAcceptedTypeView or setBookingTypeView has set that visibility.
        inner.itemView.findViewById(R.id.cancel_word).setVisibility(inner.cancel.getVisibility());

        // if ride type is hourly then show the no-stops text
        if (rideModel.getBookingTypeId() == Common.BookingType.Hourly_Type.getValue()) {
            inner.toAddress.setText(R.string.no_stops_text);
            inner.toName.setText(R.string.no_stops_header);
        }

        /*
         if stop zero is not null set text
         */
        if (rideModel.getStops() != null && rideModel.getStops().size() > 0) {
            inner.toHeader.setText(R.string.first_stop_title);
            inner.toName.setText(rideModel.getStops().get(0).locationName);
            inner.toAddress.setText(rideModel.getStops().get(0).locationAddress);
            // Only the first two stops are shown, and any further stops are not displayed.
            if (rideModel.getStops().size() > 1) {
                setStop2Visibility(inner, View.VISIBLE);
                inner.stop2Name.setText(rideModel.getStops().get(1).locationName);
                // The second stop's address line always shows "-", not the stop's address.
                inner.stop2Address.setText("-");
            }
            else {
                setStop2Visibility(inner, View.GONE);
            }
        }
        else {
            inner.toHeader.setText(R.string.to_title);
            setStop2Visibility(inner, View.GONE);
        }

        // The total appears only for rides that are both completed and paid.
        if (rideModel.getBookingStatusId() == Common.BookingStateType.Completed.getValue() && rideModel.getPaymentStatusId() == Common.PaymentStatus.Paid.getValue())
            inner.totalAmount.setVisibility(View.VISIBLE);
        else
            inner.totalAmount.setVisibility(View.GONE);

        startAnimation(inner, rideModel.getBookingStatusId());
    }

    /**
     * Plays the row background transition forward and then in reverse, for accepted rides only, on
     * each bind while isAnimated is false.
     */
    private void startAnimation(ViewHolderInner inner, Integer bookingStatusId) {
        if (bookingStatusId == Common.BookingStateType.Accepted.getValue() && isAnimated == false) {
            // The cast requires the row layout's background to be a TransitionDrawable.
            TransitionDrawable transitionDrawable = (TransitionDrawable) inner.itemView.getBackground();
            transitionDrawable.startTransition(1000);
            transitionDrawable.reverseTransition(1000);
        }
    }


    /**
     * The second stop's header, name and address are always shown or hidden together.
     */
    private void setStop2Visibility(ViewHolderInner inner, int visibility) {
        inner.stop2Header.setVisibility(visibility);
        inner.stop2Name.setVisibility(visibility);
        inner.stop2Address.setVisibility(visibility);
    }

    private void setBookingTypeView(ViewHolderInner inner) {
        inner.lLAccepted.setVisibility(View.GONE);
        inner.cancel.setVisibility(View.GONE);
    }

    /**
     * Shows the passenger block. The number is tappable and opens a phone intent for the raw
     * contact number.
     */
    private void setAcceptedTypeView(ViewHolderInner inner, final RideModel rideModel) {
        inner.lLAccepted.setVisibility(View.VISIBLE);
        inner.cancel.setVisibility(View.VISIBLE);

        inner.pName.setText(String.format("Name : %s", rideModel.getFullName()));
        inner.pCNumber.setText(underLineText(String.format("Number : %s", appendPlus(rideModel.getPassengerContactNumber()))), TextView.BufferType.SPANNABLE);
        inner.pCNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helpers.phoneIntent(context, rideModel.getPassengerContactNumber());
            }
        });
        // The email line shows a fixed string resource, not data from the ride.
        inner.pEmail.setText(String.format("Email : %s", context.getResources().getString(R.string.passenger_email_address)));
        inner.rStatus.setText(getStatusText(rideModel.getBookingStatus()), TextView.BufferType.SPANNABLE);

        // Overrides the VISIBLE set above: cancel stays visible only for paid rides, rides
        // cancelled by the passenger, or rejected rides.
        if (rideModel.getPaymentStatusId() == Common.PaymentStatus.Paid.getValue() || rideModel.getBookingStatusId() == Common.BookingStateType.CancelledByPassenger.getValue() || rideModel.getBookingStatusId() == Common.BookingStateType.Rejected.getValue())
            inner.cancel.setVisibility(View.VISIBLE);
        else
            inner.cancel.setVisibility(View.GONE);
    }

    /**
     * Adds "+" only when the number contains no "+" anywhere, e.g. "12345" becomes "+12345"; a
     * null number throws NullPointerException.
     */
    private String appendPlus(String passengerContactNumber) {
        return !passengerContactNumber.contains("+") ? "+" + passengerContactNumber : passengerContactNumber;
    }

    /**
     * For "Status : X" the colon is at index 7, so lastIndex is 8 and the span from 0 to 8 greys
     * out "Status :" while the value keeps its own color.
     */
    private SpannableString getStatusText(String str) {
        String fullStr = "Status : " + str;
        int firstIndex = 0;
        int lastIndex = fullStr.indexOf(":") + 1;
        return (new SpannableHelper(fullStr, firstIndex, lastIndex)).changeTextColor(Color.rgb(158, 158, 158)).getStyledString();
    }

    /**
     * For "Number : +12345" the colon is at index 7, so styling starts at index 9 (the "+") and
     * runs to the end, coloring and underlining only the number.
     */
    private SpannableString underLineText(String fullnumber) {
        int firstIndex = fullnumber.indexOf(":") + 2;
        int lastIndex = fullnumber.length();
        return (new SpannableHelper(fullnumber, firstIndex, lastIndex)).changeTextColor(Color.parseColor("#DA9B50")).underline().getStyledString();
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list instead of throwing.
        return list == null ? 0 : list.size();
    }

    class ViewHolderInner extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView toName, fromName, toAddress, fromAddress, time, date, amPm, status, totalAmount, pName, pCNumber, pEmail, rStatus, toHeader, stop2Header, stop2Name, stop2Address;
        ImageButton next, cancel;
        LinearLayout lLAccepted;

        ViewHolderInner(View itemView) {
            super(itemView);
            toName = itemView.findViewById(R.id.to);
            fromName = itemView.findViewById(R.id.from);
            toAddress = itemView.findViewById(R.id.toairline);
            fromAddress = itemView.findViewById(R.id.fromairline);
            time = itemView.findViewById(R.id.time);
            date = itemView.findViewById(R.id.date);
            amPm = itemView.findViewById(R.id.ampm);
            status = itemView.findViewById(R.id.status);
            totalAmount = itemView.findViewById(R.id.totalAmount);
            next = itemView.findViewById(R.id.next);
            lLAccepted = itemView.findViewById(R.id.ll_accepted);
            pName = itemView.findViewById(R.id.p_name);
            pCNumber = itemView.findViewById(R.id.p_number);
            pEmail = itemView.findViewById(R.id.p_email);
            rStatus = itemView.findViewById(R.id.r_status);
            cancel = itemView.findViewById(R.id.cancel);
            toHeader = itemView.findViewById(R.id.tol);

            stop2Header = itemView.findViewById(R.id.stop2_header);
            stop2Name = itemView.findViewById(R.id.stop2_name);
            stop2Address = itemView.findViewById(R.id.stop2_address);

            // Only the next and cancel buttons react to clicks; tapping elsewhere in the row does
            // nothing.
            next.setOnClickListener(this);
            cancel.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.next) {
                // Sets the session's current ride before opening the info screen. The
                // replaceFragment call needs context to be a BaseClass, or the cast throws
                // ClassCastException.
                AppController.getmCurrentSession().setCurrentRide(list.get(getAdapterPosition()));
                ((BaseClass) context).replaceFragment(RideInfoFragment.newInstance(list.get(getAdapterPosition()).getId()), true);
            }
            else if (id == R.id.cancel) {
                // Cancel does nothing when the adapter belongs to any fragment other than
                // MyRidesFragment.
                if (mCurrentFragment instanceof MyRidesFragment) {
                    ((MyRidesFragment) mCurrentFragment).showDeleteRideDialog(list.get(getAdapterPosition()).getId());
                }
            }
        }

    }

}
