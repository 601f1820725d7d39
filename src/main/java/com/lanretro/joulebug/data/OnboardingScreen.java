package com.lanretro.joulebug.data;

import auth.AuthProvider;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Data objects for parsing json
 * For different onboarding screens.
 */
public class OnboardingScreen implements Serializable{

    /**
     * Deserialized screen types must match one of these constant names.
     */
    public enum ScreenType {
        screen_country,
        screen_privacy_policy,
        screen_location_permission,
        screen_audience,
        screen_login,
        screen_profile_create,
    }

    public enum SectionType {
        select_country,
        select_family,
        select_community,
        carousel_detail,
        carousel_basic,
        photo,
    }

    public String header; //header text
    public String footerPrivacyPolicyText; //privacy policy footer text
    public ScreenType screenType; // type of screen
    public ArrayList<Section> sections; //multiple sections of the content.
    public ApplicationConfigResponse response;

    /**
     * Lists start empty so callers can iterate without a null check when the json leaves them
     * unset.
     */
    public OnboardingScreen(){
        sections =  new ArrayList<>();
        response = new ApplicationConfigResponse();
    }

    /**
     * Wrapper for the parsed applications list, which is empty until filled.
     */
    public static class ApplicationConfigResponse implements Serializable {
        public ArrayList<Application> applications;

        public ApplicationConfigResponse(){
            applications = new ArrayList<>();
        }
    }

    public static class Application implements Serializable {
        public ArrayList<OnboardingScreen> onboarding;
        public ArrayList<AuthCredentials> authCredentials;

        public Application() {
            this.onboarding = new ArrayList<>();
            this.authCredentials = new ArrayList<>();
        }
    }

    /**
     * Non-static inner class: each instance keeps a reference to an enclosing OnboardingScreen, so
     * it cannot be created without one.
     */
    public class AuthCredentials implements Serializable {
        public AuthProvider authType;
        public String domain;
        public String clientId;
        public String redirectURI;
    }

    public class Data implements Serializable {
        public ArrayList<ImageSize> imageSizes; //image sizes
        public String text; //text of the link
        public String linkText; //title of the link
        public LinkData linkData; //extra data of the link
    }

    public class LinkData implements Serializable {
        public String body; //body text
        public ArrayList<ImageSize> footerIconImageSizes; //sizes of the footer icon
        public String footerText; //footer text
    }

    /**
     * Each section's dataType selects how its data entries are meant to be read.
     */
    public class Section implements Serializable {
        public String backgroundColor; //section background color
        public ArrayList<Data> data;
        public String header; //section header text
        public boolean hasShadow; //whether the section has a shadow
        public String linkPrivacyPolicyText; //privacy policy link text
        public String subtitle; //subtitle of the section
        public SectionType dataType; //the type of the section
        public String label; //label text

        public Section() {
            data = new ArrayList<>();
        }
    }
}
