/*
 * Describes one family of communities, with its id, name, selection title and image sizes, and
 * parses a server payload that lists families.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

import app.account.AppUtils;

/**
 * Namespace element for community grouping.
 */
public class OrganizationFamily implements Nameable {

    public String id;
    public String name;
    public String orgSelectTitle;
    public ArrayList<ImageSize> imageSizes;
    public OrganizationFamilyResponse response;

    public OrganizationFamily() {
        this.response = new OrganizationFamilyResponse();
    }

    public static ArrayList<OrganizationFamily> parseOrganizationFamilyData(String data)
    {
        // The JSON is read into a wrapper OrganizationFamily whose response field carries the
        // list; only that list is returned.
        OrganizationFamily family = AppUtils.parseJson(OrganizationFamily.class, data, true);
        return family.response.organizationFamilies;
    }


    @Override
    public String getName() {
        return name;
    }


    @Override
    public String toString() {
        // Yields null when no name was set.
        return getName();
    }

    public class OrganizationFamilyResponse implements Serializable {
        public ArrayList<OrganizationFamily> organizationFamilies;

        public OrganizationFamilyResponse() {
            organizationFamilies = new ArrayList<>();
        }
    }
}
