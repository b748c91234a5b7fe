/*
 * Holds one customer record read from a JSONObject, or built empty and filled through setters,
 * together with a list of card objects that the constructors create empty and never fill. The
 * getters return the stored values and references as they are, including the cards list itself.
 */
package com.galnenix.ttappdriver.objects;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConektaClientFromJSON {


    private String id;
    private  String name;
    private String email;
    private String phone;
    private boolean livemode;
    private String default_card;
    private String object;
    private long createdate;

    /**
     * Created by both constructors before anything else, so it is non-null after construction.
     * Only setCards can replace it, possibly with null.
     */
    private ArrayList<ConektaCardFromJSON> cards;

    /**
     * The getString, getBoolean and getLong keys are required: a missing key or a wrong type
     * throws JSONException. The catch only prints the stack trace, so every field assigned before
     * the failing key keeps its parsed value and every later one keeps its Java default (null,
     * false or 0). For example, if "livemode" is missing, id, email, name and phone are set, but
     * object stays null and createdate stays 0.
     */
    public  ConektaClientFromJSON(JSONObject data){
        try{
            this.cards = new ArrayList<ConektaCardFromJSON>();
            this.id=data.getString("id");
            this.email=data.getString("email");
            this.name=data.getString("name");
            // optString with a null fallback makes "phone" and "default_card_id" optional. When
            // either key is absent, the field stays null and parsing continues.
            this.phone=data.optString("phone", null);
            this.livemode=data.getBoolean("livemode");
            this.default_card=data.optString("default_card_id", null);
            this.object=data.getString("object");
            this.createdate=data.getLong("created_at");
        }catch (JSONException e){
            e.printStackTrace();
        }


    }

    /**
     * Sets every field explicitly to the same values the JSON constructor leaves after an early
     * failure. The difference is that cards is still given an empty list.
     */
    public ConektaClientFromJSON(){
        this.id=null;
        this.name=null;
        this.email=null;
        this.phone=null;
        this.livemode=false;
        this.default_card=null;
        this.object=null;
        this.createdate=0;
        this.cards = new ArrayList<ConektaCardFromJSON>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isLivemode() {
        return livemode;
    }

    public void setLivemode(boolean livemode) {
        this.livemode = livemode;
    }

    public String getDefault_card() {
        return default_card;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }

    public void setDefault_card(String default_card) {
        this.default_card = default_card;
    }

    public ArrayList<ConektaCardFromJSON> getCards() {
        return cards;
    }

    public void setCards(ArrayList<ConektaCardFromJSON> cards) {
        this.cards = cards;
    }
}
