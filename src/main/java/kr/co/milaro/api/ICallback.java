/*
 * Three result overloads, one for each value type an ApiResult delivers.
 */
package kr.co.milaro.api;

public interface ICallback {
    void result(boolean enable);
    void result(String httpResult);
    void result(int code);
}
