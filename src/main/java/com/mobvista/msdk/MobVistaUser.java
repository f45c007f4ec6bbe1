package com.mobvista.msdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Optional user fields. Any field left unset stays null and is left out of the JSON.
 */
public class MobVistaUser {
    private Integer a;
    private Integer b;
    private Integer c;
    /**
     * GPS holder, created on the first setLat or setLng call.
     */
    private a d;
    private String e;


    public void setGender(int gender) {
        this.a = gender;
    }


    public void setAge(int age) {
        this.b = age;
    }



    public void setPay(int pay) {
        this.c = pay;
    }


    public void setLat(double lat) {
        // Created lazily, so when only one coordinate is set the other keeps the -1000 unset
        // marker.
        if (this.d == null) {
            this.d = new a();
        }
        this.d.a(lat);
    }


    public void setLng(double lng) {
        if (this.d == null) {
            this.d = new a();
        }
        this.d.b(lng);
    }


    public void setCustom(String custom) {
        this.e = custom;
    }

    @Override
    public boolean equals(Object o) {
        // Unset fields are null; two users match when the same fields are set to equal values.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MobVistaUser user = (MobVistaUser) o;

        if (a != null ? !a.equals(user.a) : user.a != null) return false;
        if (b != null ? !b.equals(user.b) : user.b != null) return false;
        if (c != null ? !c.equals(user.c) : user.c != null) return false;
        if (d != null ? !d.equals(user.d) : user.d != null) return false;
        return e != null ? e.equals(user.e) : user.e == null;

    }

    @Override
    public int hashCode() {
        int result = a != null ? a.hashCode() : 0;
        result = 31 * result + (b != null ? b.hashCode() : 0);
        result = 31 * result + (c != null ? c.hashCode() : 0);
        result = 31 * result + (d != null ? d.hashCode() : 0);
        result = 31 * result + (e != null ? e.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MobVistaUser{" +
                "gender=" + a +
                ", age=" + b +
                ", pay=" + c +
                ", gps=" + d +
                ", custom='" + e + '\'' +
                '}';
    }


    /**
     * Returns null for a null user or when no field is set. Any gps holder, even one with neither
     * coordinate set, still adds a "gps" entry.
     */
    public static String toJSON(MobVistaUser rawUser) {
        if (rawUser == null) {
            return null;
        }
        String userStr = null;

        JSONObject user = new JSONObject();
        try {
            if (rawUser.a != null) {
                user.put("gender", rawUser.a);
            }

            if (rawUser.b != null) {
                user.put("age", rawUser.b);
            }

            if (rawUser.c != null) {
                user.put("pay", rawUser.c);
            }

            if (rawUser.d != null) {
                JSONObject gpsObj = new JSONObject();
                // -1000 lies outside every valid latitude and longitude, so it marks a coordinate
                // that was never set.
                if (rawUser.d.a() != -1000) {
                    gpsObj.put("lat", rawUser.d.a());
                }
                if (rawUser.d.b() != -1000) {
                    gpsObj.put("lng", rawUser.d.b());
                }
                user.put("gps", gpsObj);
            }
            // A null or empty custom string is left out.
            if (!TextUtils.isEmpty(rawUser.e)) {
                user.put("custom", rawUser.e);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a JSONException occurs, the fields already written are still returned.
        if (user.length() != 0) {

            userStr = user.toString();
        }

        return userStr;
    }


    /**
     * Inverse of toJSON. Returns null for null, empty or unparseable input. A non-numeric age,
     * gender or pay reads as 0.
     */
    public static MobVistaUser getMobvistaUser(String userStr) {
        MobVistaUser mobVistaUser = null;
        if (!TextUtils.isEmpty(userStr)) {
            try {
                JSONObject jsonObject = new JSONObject(userStr);
                mobVistaUser = new MobVistaUser();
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
                // A missing or non-numeric lat or lng reads back as -1000, which matches the unset
                // marker toJSON skips.
                JSONObject gpsObj = jsonObject.optJSONObject("gps");
                if (gpsObj != null) {
                    a gps = new a();
                    gps.a(gpsObj.optDouble("lat", -1000));
                    gps.b(gpsObj.optDouble("lng", -1000));
                    mobVistaUser.d = gps;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mobVistaUser;
    }

    /**
     * Latitude is held in a and longitude in b. Both are -1000 until set.
     */
    public static final class a {

        private double a;
        private double b;

        public a() {
            a = -1000;
            b = -1000;
        }

        public final double a() {
            return a;
        }

        public final void a(double lat) {
            this.a = lat;
        }

        public final double b() {
            return b;
        }

        public final void b(double lng) {
            this.b = lng;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            a gps = (a) obj;

            // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0. This agrees
            // with the doubleToLongBits hash below.
            if (Double.compare(gps.a, a) != 0)
                return false;
            if (Double.compare(gps.b, b) != 0)
                return false;

            return true;
        }

        @Override
        public final int hashCode() {
            int result;
            long temp;
            temp = Double.doubleToLongBits(a);
            // Folds the 64-bit pattern into 32 bits, the same way Double.hashCode does.
            result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(b);
            return result * 31 + (int) (temp ^ (temp >>> 32));
        }

        @Override
        public final String toString() {
            return "GPS{" +
                    "lat=" + a +
                    ", lng=" + b +
                    '}';
        }
    }
}
