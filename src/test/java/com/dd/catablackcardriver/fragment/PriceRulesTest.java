package com.dd.catablackcardriver.fragment;

import static org.junit.Assert.assertEquals;

import com.dd.catablackcardriver.model.PriceModel;

import org.junit.Test;

public class PriceRulesTest {

    /** Promo and gold discounts are percentages of the total base price; the grand total adds fee, extras and bodyguard. */
    @Test
    public void discountsAndGrandTotal() {
        PriceModel price = new PriceModel();
        price.setTotalBasePrice(80);
        price.setPromoCodeDiscount(10);
        price.setGoldMemberShipDiscount(5);
        price.setProcessingFee(3);
        price.setAdditionalAmount(20);
        price.setBodyguardCharges(15);
        assertEquals(8, price.getPromoDiscountedValue(), 1e-9);
        assertEquals(4, price.getGoldMemberDiscountValue(), 1e-9);
        assertEquals(80 + 3 + 20 + 15 - 8 - 4, price.getGrandTotal(), 1e-9);
    }
}
