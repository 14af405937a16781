/*
 * Intent extra key and the two mode index values sent under it.
 */
package com.pelvara.instaframe4u.constant;

public class Constant {

    public static final String EXTRA_INT_MODE_INDEX_NAME = "extra-int-mode-index-name";
    public static final Integer EXTRA_MODE_GRID_INDEX = 0;
    public static final Integer EXTRA_MODE_FREE_INDEX = 1;

}
