/*
 * Describes a community or organization: its location, organization token and id, user type,
 * images, visibility and sign-in providers. getName exposes the location for Nameable.
 * Subcommunities arrive nested in response, and parseOrganizationFamilyData parses JSON into a
 * Community only to return that nested list.
 */
package com.lanretro.joulebug.data;

import auth.AuthProvider;

import java.io.Serializable;
import java.util.ArrayList;

import app.account.AppUtils;

public class Community implements Nameable {
	public ArrayList<ImageSize> imageSizes;
    private String communityLocation;
    private boolean isRussia;
 	/**
 	 * Neither the constructor nor any setter assigns id, so getId returns null for objects built
 	 * with the constructor.
 	 */
 	private String id;
 	public boolean isUserCreatedChallenge;
 	public String userCreatedChallengeAvailability;
 	public Visibility visibility;
 	public ArrayList<AuthProvider> authTypes;
 	private String userType;
    private String orgToken;
    private String orgId;
    // Community objects that have subcommunities will be loaded with this field when parsed from Json 
 	public OrganizationResponse response = new OrganizationResponse();

 	public enum Visibility {
        Joinable,
    }

 	public class OrganizationResponse implements Serializable {
 		public ArrayList<Community> communities = new ArrayList<Community>();    
 	 }
 	
	/**
	 * Returns null, not an empty list, when the JSON cannot be parsed or has no response; callers
	 * must check for it.
	 */
	public static ArrayList<Community> parseOrganizationFamilyData(String data) {
		Community organization = AppUtils.parseJson(Community.class, data, true);
		if (organization != null && organization.response != null) {
			return organization.response.communities;
		}
		return null;
	}
    
    /**
     * Leaves id, visibility, authTypes and the user-created-challenge fields unset; response keeps
     * its empty default.
     */
    public Community(String userType, String communityLocation, String orgToken, String orgId, boolean isRussia, ArrayList<ImageSize> imageSizes) {
    	this.userType = userType;
    	this.communityLocation = communityLocation;
    	this.orgToken = orgToken;
    	this.orgId = orgId;
    	this.isRussia = isRussia;
    	this.imageSizes = imageSizes;
    }
    
    public String getCommunityLocation() {
    	return this.communityLocation;
    }
    
    public String getId() {
    	return this.id;
    }
    
    public boolean getIsRussia() {
        return this.isRussia;
    }

    @Override
    public String getName() {
    	return this.communityLocation;
    }
    
    public String getOrgId() {
    	return this.orgId;
    }
	
	public String getOrgToken() {
		return this.orgToken;
	}
	
	public String getUserType() {
		return this.userType;
	}
	
	public void setCommunityLocation (String location) {
		this.communityLocation = location;
	}
	
	public void setOrgId (String orgId) {
		this.orgId = orgId;
	}
	
	public void setOrgToken (String token) {
		this.orgToken = token;
	}
	
	public void setUserType (String type) {
		this.userType = type;
	}
}
