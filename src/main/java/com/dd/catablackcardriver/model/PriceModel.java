/*
 * Collects the fare of a booking as plain double amounts, each set by its own setter, and derives
 * the payable total from some of them. The two discounts are kept as percentages and become
 * amounts only when read, always against totalBasePrice. So totalBasePrice must be set before the
 * discount values or the grand total mean anything. Every field starts at 0.0, so anything never
 * set counts as zero.
 */
package com.dd.catablackcardriver.model;

/**
 * The fare of the current booking: the preview prices from the server and the additional charges
 * entered by the driver. Promo and gold discounts are stored as percentages of the total base
 * price.
 */
public class PriceModel {
    private double amountForToll;
    private double milesTraveledCharges;
    private double extraStops;
    private double extraHour;
    private double hourlyFee;
    /**
     * Kept apart from bodyguardCharges; only bodyguardCharges enters the grand total.
     */
    private double additionalBodyguardCharges;
    /**
     * Separate from the promo and gold percentages below; getGrandTotal does not read it.
     */
    private double discount;
    private double extraTime;
    private double additionalAmount;
    private double basePrice;
    private double childSeatPrice;
    private double meetAndGreetPrice;
    /**
     * The base for both percentage discounts and the first term of the grand total.
     */
    private double totalBasePrice;
    private double processingFee;
    private double extraHourCharges;
    /**
     * Stored as a percentage, not an amount; getPromoDiscountedValue turns it into money.
     */
    private double promoCodeDiscount;
    private double goldMemberShipDiscount;
    private double bodyguardCharges;

    public double getAmountForToll() {
        return amountForToll;
    }

    public void setAmountForToll(double amountForToll) {
        this.amountForToll = amountForToll;
    }

    public double getMilesTraveledCharges() {
        return milesTraveledCharges;
    }

    public void setMilesTraveledCharges(double milesTraveledCharges) {
        this.milesTraveledCharges = milesTraveledCharges;
    }

    public double getExtraStops() {
        return extraStops;
    }

    public void setExtraStops(double extraStops) {
        this.extraStops = extraStops;
    }

    public double getExtraHour() {
        return extraHour;
    }

    public void setExtraHour(double extraHour) {
        this.extraHour = extraHour;
    }

    /**
     * The vehicle's hourly fee, the price of each extra hour.
     */
    public double getHourlyFee() {
        return hourlyFee;
    }

    public void setHourlyFee(double hourlyFee) {
        this.hourlyFee = hourlyFee;
    }

    public double getAdditionalBodyguardCharges() {
        return additionalBodyguardCharges;
    }

    public void setAdditionalBodyguardCharges(double additionalBodyguardCharges) {
        this.additionalBodyguardCharges = additionalBodyguardCharges;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getExtraTime() {
        return extraTime;
    }

    public void setExtraTime(double extraTime) {
        this.extraTime = extraTime;
    }

    public double getAdditionalAmount() {
        return additionalAmount;
    }

    public void setAdditionalAmount(double additionalAmount) {
        this.additionalAmount = additionalAmount;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public double getChildSeatPrice() {
        return childSeatPrice;
    }

    public void setChildSeatPrice(double childSeatPrice) {
        this.childSeatPrice = childSeatPrice;
    }

    public double getMeetAndGreetPrice() {
        return meetAndGreetPrice;
    }

    public void setMeetAndGreetPrice(double meetAndGreetPrice) {
        this.meetAndGreetPrice = meetAndGreetPrice;
    }

    public double getTotalBasePrice() {
        return totalBasePrice;
    }

    public void setTotalBasePrice(double totalBasePrice) {
        this.totalBasePrice = totalBasePrice;
    }

    public double getProcessingFee() {
        return processingFee;
    }

    public void setProcessingFee(double processingFee) {
        this.processingFee = processingFee;
    }

    public void setExtraHourCharges(double extraHourCharges) {
        this.extraHourCharges = extraHourCharges;
    }

    /**
     * @param promoCodeDiscount percentage of the total base price, e.g. 10 for 10 %
     */
    public void setPromoCodeDiscount(double promoCodeDiscount) {
        this.promoCodeDiscount = promoCodeDiscount;
    }

    /**
     * The promo discount as an amount: e.g. 10 % of a total base price of 50 gives 5.
     */
    public double getPromoDiscountedValue() {
        // Computed on each call from the current fields, so changing totalBasePrice later changes
        // this amount too.
        return totalBasePrice * promoCodeDiscount / 100;
    }

    /**
     * @param goldMemberShipDiscount percentage of the total base price
     */
    public void setGoldMemberShipDiscount(double goldMemberShipDiscount) {
        this.goldMemberShipDiscount = goldMemberShipDiscount;
    }

    public double getGoldMemberDiscountValue() {
        // Same rule as the promo amount: e.g. 5 % of 100 gives 5. Both discounts use the
        // undiscounted totalBasePrice, so they add up rather than compound.
        return totalBasePrice * goldMemberShipDiscount / 100;
    }

    public double getBodyguardCharges() {
        return bodyguardCharges;
    }

    public void setBodyguardCharges(double bodyguardCharges) {
        this.bodyguardCharges = bodyguardCharges;
    }

    /**
     * Total base price + processing fee + additional amount + bodyguard charges, less the promo and
     * gold discount amounts.
     */
    public double getGrandTotal() {
        // Worked example: base 100, processing 3, additional 10, bodyguard 20, promo 10 % and gold
        // 5 % give 100 + 3 + 10 + 20 - 10 - 5 = 118. Fields such as amountForToll, childSeatPrice
        // or extraHour are not read here. Nothing caps the percentages, so discounts totalling
        // more than 100 % can make the result negative.
        return totalBasePrice + processingFee + additionalAmount + bodyguardCharges
                - getPromoDiscountedValue() - getGoldMemberDiscountValue();
    }
}
