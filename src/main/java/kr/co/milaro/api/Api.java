/*
 * Delivers asynchronous API results to callbacks. An ApiResult pairs a value with an ApiCallback,
 * and the handler calls its send method. send picks the result overload by the value's runtime
 * type: Boolean, Integer or String. Any other type, or null, reaches no callback.
 */
package kr.co.milaro.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class Api {
    protected Context mContext;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the Api. sendMessage runs handleMessage there.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg != null && msg.obj instanceof ApiResult) {
                ((ApiResult) msg.obj).send();
            }
        }
    };
    public Api(Context context) {
        this.mContext = context;
    }
    public abstract static class ApiCallback implements ICallback {
       public void result(boolean enable) {}
       public void result(String httpResult) {}
       public void result(int code) {}
    }
    public class ApiResult {
        private ApiCallback apiCallback;
        private Object object;
        public ApiResult(Object object, ApiCallback apiCallback) {
            this.object = object;
            this.apiCallback = apiCallback;
        }
        public void send() {
            if(object instanceof Boolean) {
                apiCallback.result((boolean) object);
            } else if(object instanceof Integer) {
                apiCallback.result((int) object);
            } else if(object instanceof String) {
                apiCallback.result((String) object);
            }
        }
    }
}
