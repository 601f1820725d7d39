/*
 * Holds shared, static lookup and selection state for countries, organization families and their
 * communities, so every caller sees one copy. Families map to community lists filled through
 * addCommunityToFamily or setOrganizationFamily. Choosing a country through setCurrentCountryData
 * discards that map before calling AppUtils.onCountryChanged, so families must be loaded again
 * after each country change. getCurrentOrganizationData resolves the signed-in profile's
 * organization against the families and falls back to the value cached by
 * setCurrentOrganizationData.
 */
package com.lanretro.joulebug.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.account.AppManager;
import app.account.AppUtils;

public class OrganizationDataProvider {


    /**
     * OrganizationFamily does not override equals or hashCode, so get and put here match only the
     * very same family instance.
     */
    private static HashMap<OrganizationFamily,ArrayList<Community>> organizationFamilies=new HashMap<>();
    private static ArrayList<Country> countries = new ArrayList<>();
    private static ArrayList<Community> organizations = new ArrayList<>();

    private static Community currentOrganizationData = null;
    private static Community currentCommunityData = null;
    private static Country currentCountryData = null;

    /**
     * Appends to the family's existing list, or creates and stores a one-element list on the first
     * call for that family; duplicates are not checked.
     */
    public static void addCommunityToFamily(OrganizationFamily family, Community community){
        ArrayList<Community> communities = organizationFamilies.get(family);
        if(communities!=null){
            communities.add(community);
        }else{
            communities =new ArrayList<>();
            communities.add(community);
            organizationFamilies.put(family,communities);
        }
    }

    public static void addToOrganizations(Community community){
        organizations.add(community);
    }

    public static ArrayList<Country> getCountries() {
        return countries;
    }

    public static Community getCurrentCommunityData() {
        return currentCommunityData;
    }

    public static Country getCurrentCountryData() {
        return currentCountryData;
    }

    public static ArrayList<Community> getFamily(OrganizationFamily family) {
        return organizationFamilies.get(family);
    }

    public  static HashMap<OrganizationFamily, ArrayList<Community>> getOrganizationFamilies() {

        return organizationFamilies;
    }

    public static ArrayList<Community> getOrganizations() {
        return organizations;
    }

    public static void setCountries(ArrayList<Country> countries) {
        OrganizationDataProvider.countries = countries;
    }

    public static void setCurrentCommunityData(Community community) {
        currentCommunityData = community;
    }

    public static void setCurrentCountryData(Country country) {
        // The map is replaced rather than cleared, so a map obtained earlier from
        // getOrganizationFamilies keeps the old country's data.
        organizationFamilies = new  HashMap<OrganizationFamily,ArrayList<Community>>();
        currentCountryData = country;
        AppUtils.onCountryChanged();
    }

    /**
     * Looks at the current profile, then goes through all the organizations to find one that matches
     */
    public static Community getCurrentOrganizationData() {
        // Starts from the cached organization, which is returned when there is no signed-in
        // profile, no organization id or no match.
        Community orgProfile = currentOrganizationData;
        Profile currentProfile = AppManager.currentProfile;
        if(currentProfile != null && currentProfile.organization != null){
            String id = currentProfile.organization.id;
            if(id != null){
                Iterator<Map.Entry<OrganizationFamily, ArrayList<Community>>> organizationFamilyEntries = organizationFamilies.entrySet().iterator();
                while(organizationFamilyEntries.hasNext()) {
                    Map.Entry<OrganizationFamily, ArrayList<Community>> org = organizationFamilyEntries.next();
                    // The scan does not stop at a match, so if several communities carry the id,
                    // the last one in HashMap iteration order wins; the result is not written back
                    // to the cache.
                    for (Community organization : org.getValue()) {
                        if (id.equals(organization.getId())) {
                            orgProfile = organization;
                        }
                    }
                }
            }
        }
        return orgProfile;
    }

    public static void setCurrentOrganizationData(Community orgProfile) {
        currentOrganizationData = orgProfile;
    }

    /**
     * Replaces any list already stored for the family, whereas addCommunityToFamily appends to it.
     */
    public static void setOrganizationFamily(OrganizationFamily family,ArrayList<Community> organizations){
        organizationFamilies.put(family,organizations);
    }
}
