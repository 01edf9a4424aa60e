package com.welledex.qmf.model;

import com.welledex.qmf.dao.DaoSession;
import de.greenrobot.dao.DaoException;

import com.welledex.qmf.dao.AddressDao;

import android.text.TextUtils;

import com.welledex.util.JSONTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Entity mapped to table "ADDRESS".
 */
public class Address extends Model {

    private Long id;
    private String street;
    private String city;
    private String state;
    private String postcode;
    private String country;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AddressDao myDao;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Address() {
    }

    public Address(Long id) {
        this.id = id;
    }

    public Address(Long id, String street, String city, String state, String postcode, String country) {
        this.id = id;
        this.street = street;
        this.city = city;
        this.state = state;
        this.postcode = postcode;
        this.country = country;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAddressDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here

    @Override
    public void setValues(JSONObject json) {
        if (json.has("id")) {
            setId(JSONTool.getLongValue(json, "id"));
        }
        if (json.has("street")) {
            setStreet(JSONTool.getStringValue(json, "street"));
        }
        if (json.has("city")) {
            setCity(JSONTool.getStringValue(json, "city"));
        }
        if (json.has("state")) {
            setState(JSONTool.getStringValue(json, "state"));
        }
        if (json.has("postcode")) {
            setPostcode(JSONTool.getStringValue(json, "postcode"));
        }
        if (json.has("country")) {
            setCountry(JSONTool.getStringValue(json, "country"));
        }
    }

    /** The non-empty parts of this address, joined by ", ", e.g. for a maps query. */
    public String getCompleteAddressString() {
        List<String> parts = new ArrayList<String>();
        for (String part : new String[] { street, city, state, postcode, country }) {
            if (part != null && part.length() > 0) {
                parts.add(part);
            }
        }
        return TextUtils.join(", ", parts);
    }

    // KEEP METHODS END

}
