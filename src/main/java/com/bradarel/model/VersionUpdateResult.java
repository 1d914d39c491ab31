/*
 * Version check response: a Result, the current version, an update flag and two texts.
 */
package com.bradarel.model;

public class VersionUpdateResult {

    public Result result;
    public String currentVersion;
    public boolean update;
    public String updateContent;
    public String updateContentEn;
}
