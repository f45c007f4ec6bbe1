/*
 * Collects optional user attributes (gender, age, pay, a latitude/longitude pair and a custom
 * string) and converts them to and from a JSON string. Every field stays null until its setter
 * runs, and toJSON writes only the set ones, so a user with nothing set serializes to null rather
 * than an empty object. getMobvistaUser reads the same keys back. The nested GPS uses -1000 as its
 * unset marker in both directions, so a coordinate that was never set is neither written nor
 * filled in on the way back.
 */
package com.mobvista.msdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MobVistaUser {
    /**
     * Boxed Integer so that null can mean not set; the int setters autobox into these fields.
     */
    private Integer gender;
    private Integer age;
    private Integer pay;
    private GPS gps;
    private String custom;


    public void setGender(int gender) {
        this.gender = gender;
    }


    public void setAge(int age) {
        this.age = age;
    }



    public void setPay(int pay) {
        this.pay = pay;
    }


    /**
     * Creates the GPS holder on the first coordinate set, so calling only setLat leaves lng at
     * -1000 and toJSON then omits lng.
     */
    public void setLat(double lat) {
        if (this.gps == null) {
            this.gps = new GPS();
        }
        this.gps.setLat(lat);
    }


    public void setLng(double lng) {
        if (this.gps == null) {
            this.gps = new GPS();
        }
        this.gps.setLng(lng);
    }


    public void setCustom(String custom) {
        this.custom = custom;
    }

    @Override
    public boolean equals(Object o) {
        // Unset fields are null; two users match when the same fields are set to equal values.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MobVistaUser user = (MobVistaUser) o;

        if (gender != null ? !gender.equals(user.gender) : user.gender != null) return false;
        if (age != null ? !age.equals(user.age) : user.age != null) return false;
        if (pay != null ? !pay.equals(user.pay) : user.pay != null) return false;
        if (gps != null ? !gps.equals(user.gps) : user.gps != null) return false;
        return custom != null ? custom.equals(user.custom) : user.custom == null;

    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, counting null as 0, so equal users
        // get equal hashes.
        int result = gender != null ? gender.hashCode() : 0;
        result = 31 * result + (age != null ? age.hashCode() : 0);
        result = 31 * result + (pay != null ? pay.hashCode() : 0);
        result = 31 * result + (gps != null ? gps.hashCode() : 0);
        result = 31 * result + (custom != null ? custom.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MobVistaUser{" +
                "gender=" + gender +
                ", age=" + age +
                ", pay=" + pay +
                ", gps=" + gps +
                ", custom='" + custom + '\'' +
                '}';
    }


    /**
     * Returns null for a null user and also when no field is set, because an empty object is
     * discarded below. Example: a user with only setAge(30) gives {"age":30}.
     */
    public static String toJSON(MobVistaUser rawUser) {
        if (rawUser == null) {
            return null;
        }
        String userStr = null;

        JSONObject user = new JSONObject();
        try {
            if (rawUser.gender != null) {
                user.put("gender", rawUser.gender);
            }

            if (rawUser.age != null) {
                user.put("age", rawUser.age);
            }

            if (rawUser.pay != null) {
                user.put("pay", rawUser.pay);
            }

            // The holder exists once either coordinate was set, so "gps" is written even when one
            // side is still -1000; that side is simply left out of the nested object.
            if (rawUser.gps != null) {
                JSONObject gpsObj = new JSONObject();
                if (rawUser.gps.getLat() != -1000) {
                    gpsObj.put("lat", rawUser.gps.getLat());
                }
                if (rawUser.gps.getLng() != -1000) {
                    gpsObj.put("lng", rawUser.gps.getLng());
                }
                user.put("gps", gpsObj);
            }
            // An empty custom string is treated like an unset one and is not written.
            if (!TextUtils.isEmpty(rawUser.custom)) {
                user.put("custom", rawUser.custom);
            }

        } catch (JSONException e) {
            // A failed put is only logged; any keys added before it are still serialized.
            e.printStackTrace();
        }

        if (user.length() != 0) {

            userStr = user.toString();
        }

        return userStr;
    }


    /**
     * Returns null for null or empty input and for text that is not a JSON object, because parsing
     * throws before the user is created. Once parsing succeeds, a user is returned even if it
     * carries none of the known keys.
     */
    public static MobVistaUser getMobvistaUser(String userStr) {
        MobVistaUser mobVistaUser = null;
        if (!TextUtils.isEmpty(userStr)) {
            try {
                JSONObject jsonObject = new JSONObject(userStr);
                mobVistaUser = new MobVistaUser();
                // has() guards each key so absent fields stay null; optInt yields 0 when a value
                // is present but not numeric, so "age":"x" sets age to 0.
                if (jsonObject.has("age")) {
                    mobVistaUser.setAge(jsonObject.optInt("age"));
                }
                if (jsonObject.has("gender")) {
                    mobVistaUser.setGender(jsonObject.optInt("gender"));
                }
                if (jsonObject.has("pay")) {
                    mobVistaUser.setPay(jsonObject.optInt("pay"));
                }
                if (jsonObject.has("custom")) {
                    mobVistaUser.setCustom(jsonObject.optString("custom"));
                }
                // optJSONObject gives null when "gps" is absent or not an object. A missing
                // coordinate falls back to -1000, the same marker toJSON skips.
                JSONObject gpsObj = jsonObject.optJSONObject("gps");
                if (gpsObj != null) {
                    GPS gps = new GPS();
                    gps.setLat(gpsObj.optDouble("lat", -1000));
                    gps.setLng(gpsObj.optDouble("lng", -1000));
                    mobVistaUser.gps = gps;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mobVistaUser;
    }

    /**
     * Holds latitude and longitude. Both are -1000 until set.
     */
    public static final class GPS {

        private double lat;
        private double lng;

        public GPS() {
            lat = -1000;
            lng = -1000;
        }

        public final double getLat() {
            return lat;
        }

        public final void setLat(double lat) {
            this.lat = lat;
        }

        public final double getLng() {
            return lng;
        }

        public final void setLng(double lng) {
            this.lng = lng;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            GPS gps = (GPS) obj;

            // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
            // keeps equals consistent with the bit-based hashCode below.
            if (Double.compare(gps.lat, lat) != 0)
                return false;
            if (Double.compare(gps.lng, lng) != 0)
                return false;

            return true;
        }

        @Override
        public final int hashCode() {
            int result;
            long temp;
            // Each 64-bit pattern is folded to 32 bits by XOR of its two halves, the same scheme
            // Double.hashCode uses.
            temp = Double.doubleToLongBits(lat);
            result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(lng);
            return result * 31 + (int) (temp ^ (temp >>> 32));
        }

        @Override
        public final String toString() {
            return "GPS{" +
                    "lat=" + lat +
                    ", lng=" + lng +
                    '}';
        }
    }
}
