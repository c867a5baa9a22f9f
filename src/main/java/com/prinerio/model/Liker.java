package com.prinerio.model;

/**
 * One user row of the likers and Favs lists; country, state and city are location codes.
 */
public class Liker {

    public int id;
    public String name;
    public boolean hasIcon;
    public String age;
    public String gender;
    public String country;
    public String state;
    public String city;

    public Liker(int id, String name, boolean hasIcon, String age, String gender, String country, String state, String city) {
        this.id = id;
        this.name = name;
        this.hasIcon = hasIcon;
        this.age = age;
        this.gender = gender;
        this.country = country;
        this.state = state;
        this.city = city;
    }
}
