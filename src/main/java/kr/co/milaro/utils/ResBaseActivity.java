/*
 * Base activity that adds no behaviour of its own and only publishes shared constants for
 * subclasses: string keys and integer codes numbered from 400.
 */
package kr.co.milaro.utils;

import android.os.Bundle;

public class ResBaseActivity extends BaseActivity {
    /**
     * The key values are mixed: some equal their constant's name and others are lowercase or
     * camelCase strings. Compare against the constants rather than retyping the text.
     */
    public static final String LIST_PATH          = "LIST_PATH";
    public static final String RES_CATEGORY       = "category";
    public static final String RES_COLORS         = "res_color";
    public static final String RES_INFO           = "RES_INFO";
    public static final String RES_SIZES          = "res_size";
    public static final String RES_MATERIAL          = "res_material";
    public static final String RES_MODIFY         = "res_modify";
    public static final String RES_CATEGORY_SWQ_1 = "mainCategorySeq";
    public static final String RES_CATEGORY_SWQ_2 = "subCategorySeq";
    public static final String RES_CATEGORY_SWQ_3 = "detailCategorySeq";
    public static final String RES_CATEGORY_NEW = "RES_CATEGORY_NEW";

    public static final int CODE_RES_CATEGORY = 400;
    public static final int CODE_RES_COLORS   = 401;
    public static final int CODE_RES_MATERIAL   = 402;
    public static final int CODE_RES_IMAGES   = 403;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
