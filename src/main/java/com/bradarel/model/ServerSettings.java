/*
 * Holds a server's configuration as one plain object tree: a root ServerSettings with four nested
 * sections: general settings, licensed feature values, preview file lists and folder names. Every
 * member is a private field with a public getter and setter that store and return values as given,
 * with no checks, copying or derived values. The static getInstance factory builds a root whose
 * four sections are non-null but whose own fields still hold Java defaults (0, false or null).
 * Callers fill the tree through the setters, in any order, and read it back through the getters.
 */
package com.bradarel.model;

import java.util.ArrayList;

/**
 * Root container. The no-argument constructor leaves all four sections null, so code that goes
 * straight to getSetting().getWeb_port() on a new ServerSettings() throws NullPointerException;
 * getInstance avoids that.
 */
public class ServerSettings {
    /**
     * Section with ports, host details and boolean switches; null until set, unless the object
     * came from getInstance.
     */
    private Setting setting;
    private Feature feature;
    /**
     * The underscored field name carries into the accessors getPreview_format/setPreview_format,
     * so by JavaBeans rules the property name is preview_format, not previewFormat.
     */
    private PreviewFormat preview_format;
    private CustomFolder custom_folder;

    public Setting getSetting() {
        return setting;
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    /**
     * Returns the stored section object itself, so calls such as
     * getPreview_format().setImage(list) change this ServerSettings directly.
     */
    public PreviewFormat getPreview_format() {
        return preview_format;
    }

    public void setPreview_format(PreviewFormat preview_format) {
        this.preview_format = preview_format;
    }

    public CustomFolder getCustom_folder() {
        return custom_folder;
    }

    public void setCustom_folder(CustomFolder custom_folder) {
        this.custom_folder = custom_folder;
    }

    /**
     * Builds a new object on every call and never caches it, so two calls give two independent
     * trees. Each section is created empty: for example getInstance().getSetting().getWeb_port()
     * is 0, getSetting().getHostname() is null and getPreview_format().getImage() is null.
     */
    public static ServerSettings getInstance() {
        ServerSettings instance = new ServerSettings();
        // The four setter calls are independent of each other, so their order does not matter;
        // each one only fills one field of the new root.
        instance.setSetting(new Setting());
        instance.setFeature(new Feature());
        instance.setPreview_format(new PreviewFormat());
        instance.setCustom_folder(new CustomFolder());
        return instance;
    }

    /**
     * Six string lists, each null until its setter is called; getInstance does not create the
     * lists, so callers must check for null or set them before adding entries.
     */
    public static class PreviewFormat {
        /**
         * Declared as ArrayList rather than List, so any value passed to a setter must be an
         * ArrayList or a subclass of it.
         */
        private ArrayList<String> download;
        private ArrayList<String> multiEdit;
        private ArrayList<String> image;
        private ArrayList<String> officeServer;
        private ArrayList<String> video;
        private ArrayList<String> yqServer;

        /**
         * Returns the stored list itself, not a copy; adding to the result changes this object,
         * and a fresh section returns null.
         */
        public ArrayList<String> getYqServer() {
            return yqServer;
        }

        /**
         * Keeps the caller's list by reference: if the caller adds "x" to its list after this
         * call, getYqServer() also shows "x". Passing null clears the field.
         */
        public void setYqServer(ArrayList<String> yqServer) {
            this.yqServer = yqServer;
        }

        public ArrayList<String> getMultiEdit() {
            return multiEdit;
        }

        public void setMultiEdit(ArrayList<String> multiEdit) {
            this.multiEdit = multiEdit;
        }

        public ArrayList<String> getImage() {
            return image;
        }

        public void setImage(ArrayList<String> image) {
            this.image = image;
        }

        public ArrayList<String> getDownload() {
            return download;
        }

        /**
         * Like the other list setters, it does not merge with a list already stored; the old
         * reference is simply replaced.
         */
        public void setDownload(ArrayList<String> download) {
            this.download = download;
        }

        public ArrayList<String> getOfficeServer() {
            return officeServer;
        }

        public void setOfficeServer(ArrayList<String> officeServer) {
            this.officeServer = officeServer;
        }

        public ArrayList<String> getVideo() {
            return video;
        }

        public void setVideo(ArrayList<String> video) {
            this.video = video;
        }
    }

    /**
     * Nine string pairs, each base field with a matching _en field: share_files, team_files,
     * mobile_team_files, pc_disk, my_files, my_favorite, recycle_bin, followed_files and
     * shared_links. Both halves of a pair are set and read separately; nothing keeps them in step.
     */
    public static class CustomFolder {
        /**
         * Starts the first pair; every field in this section defaults to null, including on an
         * instance from getInstance.
         */
        private String share_files;
        private String share_files_en;
        private String team_files;
        private String team_files_en;
        private String mobile_team_files;
        private String mobile_team_files_en;
        private String pc_disk;
        private String pc_disk_en;
        private String my_files;
        private String my_files_en;
        private String my_favorite;
        private String my_favorite_en;
        private String recycle_bin;
        private String recycle_bin_en;
        private String followed_files;
        private String followed_files_en;
        private String shared_links;
        private String shared_links_en;

        public String getShare_files() {
            return share_files;
        }

        /**
         * Setting share_files does not touch share_files_en; a caller that wants both must call
         * both setters.
         */
        public void setShare_files(String share_files) {
            this.share_files = share_files;
        }

        public String getShare_files_en() {
            return share_files_en;
        }

        public void setShare_files_en(String share_files_en) {
            this.share_files_en = share_files_en;
        }

        public String getTeam_files() {
            return team_files;
        }

        public void setTeam_files(String team_files) {
            this.team_files = team_files;
        }

        public String getTeam_files_en() {
            return team_files_en;
        }

        public void setTeam_files_en(String team_files_en) {
            this.team_files_en = team_files_en;
        }

        public String getMobile_team_files() {
            return mobile_team_files;
        }

        public void setMobile_team_files(String mobile_team_files) {
            this.mobile_team_files = mobile_team_files;
        }

        public String getMobile_team_files_en() {
            return mobile_team_files_en;
        }

        public void setMobile_team_files_en(String mobile_team_files_en) {
            this.mobile_team_files_en = mobile_team_files_en;
        }

        public String getMy_files() {
            return my_files;
        }

        public void setMy_files(String my_files) {
            this.my_files = my_files;
        }

        public String getMy_files_en() {
            return my_files_en;
        }

        public void setMy_files_en(String my_files_en) {
            this.my_files_en = my_files_en;
        }

        public String getMy_favorite() {
            return my_favorite;
        }

        public void setMy_favorite(String my_favorite) {
            this.my_favorite = my_favorite;
        }

        public String getMy_favorite_en() {
            return my_favorite_en;
        }

        public void setMy_favorite_en(String my_favorite_en) {
            this.my_favorite_en = my_favorite_en;
        }

        public String getRecycle_bin() {
            return recycle_bin;
        }

        public void setRecycle_bin(String recycle_bin) {
            this.recycle_bin = recycle_bin;
        }

        public String getRecycle_bin_en() {
            return recycle_bin_en;
        }

        public void setRecycle_bin_en(String recycle_bin_en) {
            this.recycle_bin_en = recycle_bin_en;
        }

        public String getFollowed_files() {
            return followed_files;
        }

        public void setFollowed_files(String followed_files) {
            this.followed_files = followed_files;
        }

        public String getFollowed_files_en() {
            return followed_files_en;
        }

        public void setFollowed_files_en(String followed_files_en) {
            this.followed_files_en = followed_files_en;
        }

        public String getShared_links() {
            return shared_links;
        }

        public void setShared_links(String shared_links) {
            this.shared_links = shared_links;
        }

        public String getShared_links_en() {
            return shared_links_en;
        }

        public void setShared_links_en(String shared_links_en) {
            this.shared_links_en = shared_links_en;
        }

        /**
         * The pc_disk accessors come after shared_links although the fields are declared earlier;
         * member order has no effect on behavior.
         */
        public String getPc_disk_en() {
            return pc_disk_en;
        }

        public void setPc_disk_en(String pc_disk_en) {
            this.pc_disk_en = pc_disk_en;
        }

        public String getPc_disk() {
            return pc_disk;
        }

        public void setPc_disk(String pc_disk) {
            this.pc_disk = pc_disk;
        }
    }

    /**
     * Mixed section of ints, a long, strings and booleans. Numeric fields default to 0, booleans
     * to false and strings to null, and no setter checks its input, so a negative or out-of-range
     * port is stored unchanged.
     */
    public static class Setting {
        /**
         * Each of the four port fields is a plain int; a value such as 70000 or -1 passes through
         * the setter as is.
         */
        private int push_port;
        private int push_port_ws;
        private int web_port;
        /**
         * Kept as a raw string; nothing here adds or removes slashes or checks its format.
         */
        private String web_context;
        private int file_port;
        private int file_port_ws;
        private String ext_url;
        private String local_ip;
        private String server_code;
        private String hostname;
        private String server_name;
        /**
         * Boolean switches like this one start as false on a new Setting, so every switch reads as
         * off until a setter turns it on.
         */
        private boolean lock_auto_release;
        private boolean ssl_login;
        private boolean external_security;
        private boolean document_security;
        @Deprecated
        private boolean preview_server;
        /**
         * An int separate from the boolean preview_server field; setting one leaves the other
         * unchanged. Feature also has an int preview, which is a different field on a different
         * object.
         */
        private int preview;
        private boolean link;
        private boolean show_company_root;
        private boolean show_recycle_bin;
        private boolean show_my_root;
        private boolean menu_redirect;
        private boolean qr_code_login;
        private boolean temp_file_folder_notify;
        /**
         * Nullable string stored independently of menu_redirect; setting the URL does not switch
         * menu_redirect on, and the reverse is also true.
         */
        private String menu_url;
        private boolean old_right;
        private boolean ext_control_url;
        private boolean demo_server;
        private boolean phone_trail;
        /**
         * The only long in this section; it defaults to 0 until setServer_id is called.
         */
        private long server_id;
        /**
         * An int, not a boolean like the switches around it, so its accessor uses the get prefix,
         * getOpen_login_remind, and any int value is accepted.
         */
        private int open_login_remind;
        private String login_remind_content;
        private boolean disable_social_app;
        private String external_link_name;

        public long getServer_id() {
            return server_id;
        }

        public void setServer_id(long server_id) {
            this.server_id = server_id;
        }

        /**
         * Boolean fields use the is prefix for their getters, so under JavaBeans rules this
         * property is named phone_trail, while the int fields use get.
         */
        public boolean isPhone_trail() {
            return phone_trail;
        }

        public void setPhone_trail(boolean phone_trail) {
            this.phone_trail = phone_trail;
        }

        public boolean isDemo_server() {
            return demo_server;
        }

        public void setDemo_server(boolean demo_server) {
            this.demo_server = demo_server;
        }

        /**
         * Returns whatever string was last set, or null; no trimming or case change is applied.
         */
        public String getServer_code() {
            return server_code;
        }

        public void setServer_code(String server_code) {
            this.server_code = server_code;
        }

        public String getLocal_ip() {
            return local_ip;
        }

        public void setLocal_ip(String local_ip) {
            this.local_ip = local_ip;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public int getPush_port() {
            return push_port;
        }

        public void setPush_port(int push_port) {
            this.push_port = push_port;
        }

        public boolean isExternal_security() {
            return external_security;
        }

        public void setExternal_security(boolean external_security) {
            this.external_security = external_security;
        }

        public boolean isDocument_security() {
            return document_security;
        }

        public void setDocument_security(boolean document_security) {
            this.document_security = document_security;
        }

        public String getServer_name() {
            return server_name;
        }

        public void setServer_name(String server_name) {
            this.server_name = server_name;
        }

        public int getFile_port() {
            return file_port;
        }

        public void setFile_port(int file_port) {
            this.file_port = file_port;
        }

        public boolean isLock_auto_release() {
            return lock_auto_release;
        }

        public void setLock_auto_release(boolean lock_auto_release) {
            this.lock_auto_release = lock_auto_release;
        }

        public int getWeb_port() {
            return web_port;
        }

        public void setWeb_port(int web_port) {
            this.web_port = web_port;
        }

        public String getWeb_context() {
            return web_context;
        }

        public void setWeb_context(String web_context) {
            this.web_context = web_context;
        }

        public boolean isSsl_login() {
            return ssl_login;
        }

        public void setSsl_login(boolean ssl_login) {
            this.ssl_login = ssl_login;
        }

        public int getFile_port_ws() {
            return file_port_ws;
        }

        public void setFile_port_ws(int file_port_ws) {
            this.file_port_ws = file_port_ws;
        }

        public int getPush_port_ws() {
            return push_port_ws;
        }

        public void setPush_port_ws(int push_port_ws) {
            this.push_port_ws = push_port_ws;
        }

        public boolean isExt_control_url() {
            return ext_control_url;
        }

        public void setExt_control_url(boolean ext_control_url) {
            this.ext_control_url = ext_control_url;
        }

        public String getExt_url() {
            return ext_url;
        }

        public void setExt_url(String ext_url) {
            this.ext_url = ext_url;
        }

        /**
         * Reads the deprecated field without any warning at the call site, as noted at the field.
         */
        public boolean isPreview_server() {
            return preview_server;
        }

        public void setPreview_server(boolean preview_server) {
            this.preview_server = preview_server;
        }

        /**
         * Returns the int preview value, which is 0 until set and unrelated to isPreview_server.
         */
        public int getPreview() {
            return preview;
        }

        public void setPreview(int preview) {
            this.preview = preview;
        }

        public boolean isLink() {
            return link;
        }

        public void setLink(boolean link) {
            this.link = link;
        }

        public boolean isShow_company_root() {
            return show_company_root;
        }

        public void setShow_company_root(boolean show_company_root) {
            this.show_company_root = show_company_root;
        }

        public boolean isShow_recycle_bin() {
            return show_recycle_bin;
        }

        public void setShow_recycle_bin(boolean show_recycle_bin) {
            this.show_recycle_bin = show_recycle_bin;
        }

        public boolean isShow_my_root() {
            return show_my_root;
        }

        public void setShow_my_root(boolean show_my_root) {
            this.show_my_root = show_my_root;
        }

        public boolean isOld_right() {
            return old_right;
        }

        public void setOld_right(boolean old_right) {
            this.old_right = old_right;
        }

        public boolean isMenu_redirect() {
            return menu_redirect;
        }

        public void setMenu_redirect(boolean menu_redirect) {
            this.menu_redirect = menu_redirect;
        }

        public String getMenu_url() {
            return menu_url;
        }

        public void setMenu_url(String menu_url) {
            this.menu_url = menu_url;
        }

        public boolean isQr_code_login() {
            return qr_code_login;
        }

        public void setQr_code_login(boolean qr_code_login) {
            this.qr_code_login = qr_code_login;
        }

        public boolean isTemp_file_folder_notify() {
            return temp_file_folder_notify;
        }

        public void setTemp_file_folder_notify(boolean temp_file_folder_notify) {
            this.temp_file_folder_notify = temp_file_folder_notify;
        }

        /**
         * Returns the int as stored; the field defaults to 0.
         */
        public int getOpen_login_remind() {
            return open_login_remind;
        }

        public void setOpen_login_remind(int open_login_remind) {
            this.open_login_remind = open_login_remind;
        }

        public String getLogin_remind_content() {
            return login_remind_content;
        }

        public void setLogin_remind_content(String login_remind_content) {
            this.login_remind_content = login_remind_content;
        }

        public boolean isDisable_social_app() {
            return disable_social_app;
        }

        public void setDisable_social_app(boolean disable_social_app) {
            this.disable_social_app = disable_social_app;
        }

        public String getExternal_link_name() {
            return external_link_name;
        }

        public void setExternal_link_name(String external_link_name) {
            this.external_link_name = external_link_name;
        }
    }

    /**
     * Mostly int fields plus three longs (serverVersion, serviceTime, proxyTime) and one String,
     * serverVersionName. All numbers default to 0 and the name to null, and nothing relates one
     * field to another.
     */
    public static class Feature {
        private String serverVersionName;
        /**
         * Stored separately from serverVersionName; setting the number does not update the name,
         * so the two can disagree if a caller sets only one.
         */
        private long serverVersion;
        /**
         * A long like proxyTime, while serviceDays and proxyDays are ints; each of the four is set
         * and read separately.
         */
        private long serviceTime;
        private long proxyTime;
        private int serviceDays;
        private int proxyDays;
        /**
         * Plain int with no lower bound; a negative count is stored unchanged.
         */
        private int userNum;
        private int partner;
        private int fileSize;
        private int fileFeatures;
        private int talk;
        private int talkWorkshopNum;
        private int talkReadState;
        private int email;
        private int emailFeatures;
        private int external;
        private int externalObject;
        private int externalRights;
        private int externalFeatures;
        private int preview;
        private int previewFeatures;
        private int process;
        private int statisticLog;
        private int multiServer;
        private int virtualDisk;
        private int task;
        /**
         * An int despite its is-style name, so the getter is getIsTrailVersion and the JavaBeans
         * property name is isTrailVersion, not trailVersion.
         */
        private int isTrailVersion;

        /**
         * Returns the stored int, 0 on a fresh Feature; no boolean view is provided here.
         */
        public int getIsTrailVersion() {
            return isTrailVersion;
        }

        public void setIsTrailVersion(int isTrailVersion) {
            this.isTrailVersion = isTrailVersion;
        }

        public long getServerVersion() {
            return serverVersion;
        }

        /**
         * Takes a long, so values above Integer.MAX_VALUE (2147483647) are kept whole.
         */
        public void setServerVersion(long serverVersion) {
            this.serverVersion = serverVersion;
        }

        public String getServerVersionName() {
            return serverVersionName;
        }

        public void setServerVersionName(String serverVersionName) {
            this.serverVersionName = serverVersionName;
        }

        public long getServiceTime() {
            return serviceTime;
        }

        public void setServiceTime(long serviceTime) {
            this.serviceTime = serviceTime;
        }

        public long getProxyTime() {
            return proxyTime;
        }

        public void setProxyTime(long proxyTime) {
            this.proxyTime = proxyTime;
        }

        public int getServiceDays() {
            return serviceDays;
        }

        public void setServiceDays(int serviceDays) {
            this.serviceDays = serviceDays;
        }

        public int getProxyDays() {
            return proxyDays;
        }

        public void setProxyDays(int proxyDays) {
            this.proxyDays = proxyDays;
        }

        public int getUserNum() {
            return userNum;
        }

        public void setUserNum(int userNum) {
            this.userNum = userNum;
        }

        public int getPartner() {
            return partner;
        }

        public void setPartner(int partner) {
            this.partner = partner;
        }

        public int getFileSize() {
            return fileSize;
        }

        /**
         * Stores an int, so the largest value it can hold is 2147483647; nothing here converts
         * units or checks range.
         */
        public void setFileSize(int fileSize) {
            this.fileSize = fileSize;
        }

        public int getFileFeatures() {
            return fileFeatures;
        }

        public void setFileFeatures(int fileFeatures) {
            this.fileFeatures = fileFeatures;
        }

        public int getTalk() {
            return talk;
        }

        public void setTalk(int talk) {
            this.talk = talk;
        }

        public int getTalkWorkshopNum() {
            return talkWorkshopNum;
        }

        public void setTalkWorkshopNum(int talkWorkshopNum) {
            this.talkWorkshopNum = talkWorkshopNum;
        }

        public int getTalkReadState() {
            return talkReadState;
        }

        public void setTalkReadState(int talkReadState) {
            this.talkReadState = talkReadState;
        }

        public int getEmail() {
            return email;
        }

        public void setEmail(int email) {
            this.email = email;
        }

        public int getEmailFeatures() {
            return emailFeatures;
        }

        public void setEmailFeatures(int emailFeatures) {
            this.emailFeatures = emailFeatures;
        }

        public int getExternal() {
            return external;
        }

        public void setExternal(int external) {
            this.external = external;
        }

        public int getExternalObject() {
            return externalObject;
        }

        public void setExternalObject(int externalObject) {
            this.externalObject = externalObject;
        }

        public int getExternalRights() {
            return externalRights;
        }

        public void setExternalRights(int externalRights) {
            this.externalRights = externalRights;
        }

        public int getExternalFeatures() {
            return externalFeatures;
        }

        public void setExternalFeatures(int externalFeatures) {
            this.externalFeatures = externalFeatures;
        }

        /**
         * Same getter name as Setting.getPreview, but it reads this section's own field; the two
         * values are independent.
         */
        public int getPreview() {
            return preview;
        }

        public void setPreview(int preview) {
            this.preview = preview;
        }

        public int getPreviewFeatures() {
            return previewFeatures;
        }

        public void setPreviewFeatures(int previewFeatures) {
            this.previewFeatures = previewFeatures;
        }

        public int getProcess() {
            return process;
        }

        public void setProcess(int process) {
            this.process = process;
        }

        public int getStatisticLog() {
            return statisticLog;
        }

        public void setStatisticLog(int statisticLog) {
            this.statisticLog = statisticLog;
        }

        /**
         * Returns the int as last set, or 0 on a fresh Feature.
         */
        public int getMultiServer() {
            return multiServer;
        }

        public void setMultiServer(int multiServer) {
            this.multiServer = multiServer;
        }

        public int getVirtualDisk() {
            return virtualDisk;
        }

        public void setVirtualDisk(int virtualDisk) {
            this.virtualDisk = virtualDisk;
        }

        /**
         * Last accessor of the section; like all the others it returns the stored value unchanged.
         */
        public int getTask() {
            return task;
        }

        /**
         * Overwrites the previous value with no check; 0 is the default before any call.
         */
        public void setTask(int task) {
            this.task = task;
        }
    }
}
