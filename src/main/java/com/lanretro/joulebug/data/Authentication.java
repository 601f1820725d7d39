package com.lanretro.joulebug.data;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import model.ErrorType;

/**
 * The answer to a login or sign-up: the session token, the user, and the organizations the user
 * belongs to or is joining.
 */
public class Authentication implements Serializable {
    public String access_token;
    public String user_id;
    public ArrayList<Org> current_orgs = new ArrayList<>();
    public Org new_org;
    public ErrorType error_type;

    public static class Org implements Serializable {
        public String id;
        public String name;

        public Org() {
        }

        public Org(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public Authentication() {
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
