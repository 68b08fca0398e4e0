package com.dd.catablackcardriver.listener;

import com.dd.catablackcardriver.model.BookingModel;

/**
 * Receives the booking parsed by GetBookingHelper.
 */
public interface IGetBookingListener {
    void afterGetBoooking(BookingModel mBookingModel);
}
