package velsazo.insurance.faqoflam.net;

/**
 * Stand-in for the ad service's settings: where an ad is placed.
 */
public class AdConfig {
    public enum AdPlacement {
        CONTENT, DEFAULT, CONTENT_BANNER, defaultPlacement
    }
}
