/*
 * Holds a list of contacts, each with an id, name, type, and phone, email, qq and other contact
 * fields.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class ManagerContactBiz {

    public int result;

    public ArrayList<Data> data;

    public static final class Data {
        public long contactId;

        public String contactName;

        public String phone;

        public int contactType;

        public String other;

        public String email;

        public String qq;

    }
}
