package com.bradarel.model;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * A session cookie of the REST calls in a form Java serialization can write, so
 * utils.PreferencesUtils keeps the servers' sessions across restarts: name, value, comment,
 * domain, path, expiry, version and secure flag.
 */
public class SerializableCookie implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient Cookie cookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public Cookie getCookie() {
        return cookie;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getDomain());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getExpiryDate());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.isSecure());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        BasicClientCookie c = new BasicClientCookie((String) in.readObject(), (String) in.readObject());
        c.setComment((String) in.readObject());
        c.setDomain((String) in.readObject());
        c.setPath((String) in.readObject());
        c.setExpiryDate((Date) in.readObject());
        c.setVersion(in.readInt());
        c.setSecure(in.readBoolean());
        cookie = c;
    }
}
