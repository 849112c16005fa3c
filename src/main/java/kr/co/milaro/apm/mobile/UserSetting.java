/*
 * Holds four public string key constants; IS_TOUCH_RES and IS_AUTO_LOGIN hold their own names.
 */
package kr.co.milaro.apm.mobile;

public class UserSetting {
    public static  final  String ID		        = "user_id";
    public static  final  String PASS	        = "user_pass";
    public static  final  String IS_TOUCH_RES	= "IS_TOUCH_RES";
    public static  final  String IS_AUTO_LOGIN  = "IS_AUTO_LOGIN";
}
