/*
 * Requests the user tree under an item id, with an option to show all.
 */
package com.bradarel.model.param;

public class UserTreeParamInfo {
    public String itemIdStr;
    public boolean showAll;
}
