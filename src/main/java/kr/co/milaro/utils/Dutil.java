/*
 * Static helpers for reading loosely typed values. getMap parses "a=1&b=2" text into a map. The
 * other lookups read Map entries as strings, ints or booleans and return fixed fallbacks instead
 * of null. Those maps are often built from JSON by ResDataParser.getArrayMap, so a value may be
 * JSONObject.NULL. For a dotted key such as "info.name", the first segment is read from the map as
 * a string and the rest is handed to ApmApi.getJSON with it.
 */
package kr.co.milaro.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Dutil {

    /**
     * Pairs that do not split into exactly two parts are dropped, so "a=1&b&c=2=3&d=" yields only
     * {a=1}, because "d=" splits to one element. Null or empty input gives an empty map.
     */
    public static Map getMap(String _data) {
        Map map = new HashMap();
        if(isNotNull(_data)) {
            String[] paramArray = _data.split("&");

            Log.e("dev" , "paramArray.length : " + paramArray.length);
            // Input made only of separators, such as "&&", splits to an empty array.
            if(paramArray.length < 1) {
                return map;
            }

            for( String item : paramArray) {
                String[] tempit = item.split("=");
                if(tempit.length == 2 ) {
                    map.put( tempit[0] , tempit[1]);
                }
            }
        }
        return map ;
    }


    /**
     * Returns everything after the first occurrence of _data, so ("id=42", "=") gives "42".
     * Returns "" when _data is not found.
     */
    public static String substring(String _str , String _data ){
        int position = _str.indexOf( _data );

        if(position > -1) {
            return _str.substring( _data.length() + position ,  _str.length() );
        }else{
            return "";
        }
    }


    /**
     * True only when the value exists and is not an empty String. For a plain key, a missing key,
     * null or JSONObject.NULL all count as absent. For a dotted key, only a null from
     * ApmApi.getJSON does.
     */
    public static Boolean isNotNull(Map _map, String _str) {
        boolean isExist = false;
        Object value = null;
        boolean result = false;
        if(_str.contains(".")) {
            value = ApmApi.getJSON(getNullString(_map, _str.split("\\.")[0]), _str.substring(_str.indexOf(".") + 1));
            isExist = value != null ? true : false;
        } else {
            value = _map.get(_str);
            isExist = _map.containsKey(_str) && value != null && value != JSONObject.NULL ? true : false;
        }

        if (isExist) {
            if( value instanceof String  && "".equals(value)){
                result = false;
            }else{
                result = true;
            }
        }
        return result;
    }


    /**
     * Same lookup as isNotNull(Map, String), but returns the value as text, or "" when it is
     * absent.
     */
    public static String getNullString(Map map, String _string) {
        boolean isExist = false;
        Object value = null;
        if(_string.contains(".")) {
            value = ApmApi.getJSON(getNullString(map, _string.split("\\.")[0]), _string.substring(_string.indexOf(".") + 1));
            isExist = value != null ? true : false;
        } else {
            value = map.get(_string);
            isExist = map.containsKey(_string) && value != null && value != JSONObject.NULL ? true : false;
        }

        String result = "";
        if (isExist) {
            if(value instanceof Integer) {
                result = "" + ((int) value );
            }else {
                result = value.toString();
            }
        }

        return result;
    }

    /**
     * Returns -1 when the key is missing, null or JSONObject.NULL, when the value is neither
     * Integer nor String, or when a String has no digits. Dotted keys are not resolved here.
     */
    public static int getNullInt(Map map, String _string) {

        Object value = map.get(_string);

        boolean isExist = map.containsKey(_string) && value != null && value != JSONObject.NULL ? true : false;

        int result = -1;
        if (isExist) {

            if(value instanceof Integer) {

                result = (int)value;

            }else if ( value instanceof  String) {

                String str = (String)value;
                // Non-digits are stripped before parsing, so "1,200" becomes 1200. A digit run
                // beyond int range makes Integer.valueOf throw NumberFormatException.
                str = str.replaceAll("[^0-9]","");
                if( str.length() > 0 ) {
                    result = Integer.valueOf(str);
                }
            }
        }

        return result;
    }


    /**
     * Returns false as soon as any argument is Boolean true or a non-empty String. Nulls, false,
     * "" and other types are skipped, so (null, "", 5) returns true. A single-argument call binds
     * to the fixed-arity overload below instead.
     */
    public static Boolean isNull(Object... _value) {
        boolean result = false;
        for(Object _obj : _value) {
            if(_obj == null) {
                continue;
            }

            if(_obj instanceof Boolean){
                result = (boolean)_obj;
                if(result){
                    return false;
                }
            }

            if(_obj instanceof String){
                if(!"".equals(_obj)) {
                    return false;
                }
            }


        }
        return true;
    }

    public static Boolean isNull(Object _value) {
        boolean result = false;

            if(_value == null) {
                return true;
            }

            if(_value instanceof String) {
                result = ((String) _value).equals("");
            }

        return result;
    }


    public static Boolean isNotNull(Object _value) {
        boolean result = true;
        if(_value == null) {
            return false;
        }
        if(_value instanceof String) {
            result = !((String) _value).equals("");
        }
        return result;
    }

    /**
     * True only when the entry is a Boolean true; the String "true" gives false.
     */
    public static boolean isNullBool(Map _map, String _str) {

        Object value = _map.get(_str);

        boolean isExist = _map.containsKey(_str) && value != null && value != JSONObject.NULL ? true : false;

        if (isExist) {

            if(value instanceof Boolean) {

                return (boolean)value;


            }
        }
        return false;
    }


    /**
     * Null gives false, a Boolean gives its own value, and any other object, even "", gives true.
     */
    public static Boolean isBool(Object _value) {
        Boolean result = false;

        if(_value == null) {
            return result;
        }

        if(_value instanceof Boolean) {
            result = (Boolean) _value;
        }else{
            result = true;
        }

        return result;
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException. The size is the
     * display size in pixels.
     */
    public static Point getScreenSize(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static String getNullString(String _string) {
        String result = _string;
        if(_string == null){
            result = "";
        }
        return result;
    }

}
