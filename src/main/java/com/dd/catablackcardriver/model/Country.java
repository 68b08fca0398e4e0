package com.dd.catablackcardriver.model;

/**
 * A country of res/raw/countries.json: dialing code without "+", image = flag drawable name.
 */
public class Country {
    private String name;
    private String dialingCode;
    private String image;

    public Country(String name, String dialingCode, String image) {
        this.name = name;
        this.dialingCode = dialingCode;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getDialingCode() {
        return dialingCode;
    }

    public String getImage() {
        return image;
    }
}
