/*
 * Converts between Maps and JSON. getJonString serialises a Map and expands each Map[] value into
 * a JSON array of objects. getArrayMap turns a JSON array found by ApmApi.getJSON into a Map[]
 * whose values keep their JSON types. The setters store key names that init() clears back to null,
 * but no other shown method reads them. Both conversions report failure by printing the stack
 * trace and returning null.
 */
package kr.co.milaro.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResDataParser {
    final String TAG = getClass().getName();
    Context mContext;
    private String     title;    // 타이틀
    private String     seq;     // 고유키
    private String     name;    // 상품 명
    private String     subStr;  // 추가 텍스트
    private String     tag;     // 추가 텍스트
    private String     subInt;  // 추가 인트
    private String     dataObj;
    private Map<String, Object> map;
    public ResDataParser() {
    }

    public ResDataParser(Context _context) {
        mContext = _context;
    }

    public void setTitleKey(String _key) {
        title = _key;
    }

    public void setNameKey(String _key) {
        name = _key;
    }

    public void setSubStrKey(String _key) {
        subStr = _key;
    }

    public void setSeqKey(String _key) {
        seq = _key;
    }

    public void setTagKey(String _key) {
        tag = _key;
    }

    public void setSubIntKey(String _key) {
        subInt = _key;
    }

    public void setDataObj(String _key) {
        dataObj = _key;
    }

    public void init() {
        title = null; name = null;
        subStr = null; seq = null;
        tag = null; subInt = null;
        dataObj = null;
        map = null;
    }

    /**
     * Each element of a Map[] value becomes one JSONObject in the array, so {items=[{a=1},{b=2}]}
     * gives {"items":[{"a":1},{"b":2}]}. Other values go through setJsonValue unchanged. A
     * non-String key makes the cast throw, and the method then returns null.
     */
    public String getJonString(Map<String, Object> _map) {
        try {
            Iterator keys = _map.keySet().iterator();
            JSONObject object = new JSONObject();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object data = _map.get(key);

                if ( data instanceof Map[]) {
                    Map[] arrayMap = (Map[]) data;
                    JSONArray array = new JSONArray();
                    for(Map map : arrayMap){

                        JSONObject datamap = new JSONObject();
                        for (Object key2  : map.keySet()) {
                            setJsonValue( datamap , (String)key2 , map.get((String)key2) );
                        }
                        array.put(datamap);
                    }

                    setJsonValue( object , key , array);

                } else {
                    setJsonValue( object , key , data);
                }
            }
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The casts pick the typed JSONObject.put overloads for String, Integer and Boolean; any other
     * value goes through put(String, Object).
     */
    public void setJsonValue( JSONObject _JSONObject , String _key , Object _object ) throws JSONException {
        if (_object instanceof String) {
            _JSONObject.put(_key, (String) _object);
        } else if (_object instanceof Integer) {
            _JSONObject.put(_key, ((Integer) _object).intValue());
        } else if (_object instanceof Boolean) {
            _JSONObject.put(_key, (Boolean) _object);
        } else{
            _JSONObject.put(_key, _object);
        }
    }


    /**
     * Map counterpart of setJsonValue. The Integer branch re-boxes the unboxed int, so every
     * branch stores the same value it received.
     */
    public void setMapValue( Map<String, Object> _map, String _key , Object _object ) throws JSONException {
        if (_object instanceof String) {
            _map.put(_key, (String) _object);
        } else if (_object instanceof Integer) {
            _map.put(_key, ((Integer) _object).intValue());
        } else if (_object instanceof Boolean) {
            _map.put(_key, (Boolean) _object);
        } else{
            _map.put(_key, _object);
        }
    }


    /**
     * A non-array value at _key throws ClassCastException, and a non-object element throws
     * JSONException. Either one makes the whole call return null, as does a null from getJSON.
     * Values such as JSONObject.NULL are copied as they are, which is why Dutil's lookups test for
     * it.
     */
    public Map[] getArrayMap(String _response, String _key) {
        try {
            JSONArray data = (JSONArray) ApmApi.getJSON( _response ,  _key);
            if(data == null ){
                return null;
            }
            Map[] json = new Map[data.length()];
            for(int i=0; i<data.length(); i++){
                JSONObject jsonObject = data.getJSONObject(i);
                Map map = new HashMap();
                for (Iterator iter = jsonObject.keys(); iter.hasNext();) {
                    String _key2 = iter.next().toString();
                    map.put(_key2 ,   jsonObject.get(_key2) );
                }
                json[i] = map;
            }
            return json;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
