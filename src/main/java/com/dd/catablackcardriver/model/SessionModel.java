package com.dd.catablackcardriver.model;

/**
 * What the driver is working on: the ride picked from the list, its booking details, the price
 * being built and the passenger's card. The price is never null, so a fresh session holds an
 * empty PriceModel.
 */
public class SessionModel {
    private RideModel currentRide;
    private BookingModel currentBooking;
    private PriceModel currentPrice = new PriceModel();
    private CreditCardInfo currentCreditCard;

    public RideModel getCurrentRide() {
        return currentRide;
    }

    public void setCurrentRide(RideModel currentRide) {
        this.currentRide = currentRide;
    }

    public BookingModel getCurrentBooking() {
        return currentBooking;
    }

    public void setCurrentBooking(BookingModel currentBooking) {
        this.currentBooking = currentBooking;
    }

    public PriceModel getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(PriceModel currentPrice) {
        this.currentPrice = currentPrice;
    }

    public CreditCardInfo getCurrentCreditCard() {
        return currentCreditCard;
    }

    public void setCurrentCreditCard(CreditCardInfo currentCreditCard) {
        this.currentCreditCard = currentCreditCard;
    }
}
