/*
 * Shows a confirmation with the current booking number in bold and a button leading to the rides
 * list. initializeViews reads the booking id from the session and only then calls
 * AppController.refreshSession, so the id is captured before the refresh. It then formats the
 * message, bolds the digits by character offset and wires the button, which clears the whole back
 * stack before showing MyRidesFragment.
 */
package com.dd.catablackcardriver.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dd.catablackcardriver.BaseClass;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;

public class Thankyou extends BaseFragment {
    private SpannableStringBuilder stringBuilder;
    String bookingConfirm;
    Button continueMyRides;
    TextView bookingNumber;
    private int startBoldIndex, endBoldIndex;
    /**
     * Stays 0 when the session holds no booking, and 0 is then the number shown.
     */
    private int bookingNo;

    @Override
    public int getNameID() {
        return R.string.tthankyou;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_thankyou, container, false);
    }

    private void initializeViews() {
        if(AppController.getmCurrentSession().getCurrentBooking() != null){
            bookingNo = AppController.getmCurrentSession().getCurrentBooking().bookingId;
        }
        // Called only after bookingNo has been copied, since the id is read from the session just
        // above.
        AppController.refreshSession();

        // The bold span starts at character 18 and covers as many characters as the number has
        // digits; for booking 4521 it runs from 18 to 22. The formatted text must be at least that
        // long, or setSpan throws.
        startBoldIndex = 18;
        endBoldIndex = startBoldIndex + ("" + bookingNo).length();
        bookingNumber = getActivity().findViewById(R.id.bookingnno);
        // The booking number is substituted into the yourbookingnumber resource, and the result is
        // what the offsets above index into.
        bookingConfirm = String.format(getString(R.string.yourbookingnumber), bookingNo);
        stringBuilder = new SpannableStringBuilder(bookingConfirm);
        stringBuilder.setSpan(
                new StyleSpan(Typeface.BOLD),
                startBoldIndex,
                endBoldIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bookingNumber.setText(stringBuilder);
        continueMyRides = getActivity().findViewById(R.id.continuemyrides);
        continueMyRides.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null name with POP_BACK_STACK_INCLUSIVE removes every back-stack entry, so the
                // rides list is added onto an empty stack.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                ((BaseClass)getActivity()).replaceFragment(new MyRidesFragment(),false);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
