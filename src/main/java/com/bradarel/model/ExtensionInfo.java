/*
 * Holds the extendInfo object from the sample comment below: four strings, each read and written
 * only through its getter and setter.
 */
package com.bradarel.model;

//"extendInfo" :{
//        "url" : "http://",
//        "maximized" : "",
//        "browser" : "",
//        "redirect" : ""
//        }
public class ExtensionInfo {
    private String redirect;
    private String browser;
    /**
     * Kept as a String like the other three fields, so any test on it compares text, not a
     * boolean.
     */
    private String maximized;
    private String url;

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getMaximized() {
        return maximized;
    }

    public void setMaximized(String maximized) {
        this.maximized = maximized;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
