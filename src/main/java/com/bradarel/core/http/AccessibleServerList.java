/*
 * Holds a parsed accessible-server reply: a numeric result plus server entries.
 */
package com.bradarel.core.http;

import java.util.ArrayList;

public class AccessibleServerList {

    public int result;

    public ArrayList<ServerInfo> data;
}
