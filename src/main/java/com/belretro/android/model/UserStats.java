/*
 * Holds a user's account data: subscription state, renewal and trial dates, the trial flag, the
 * screen name, and lists of favorite and banned tracks. Each value is read and written through a
 * plain getter and setter, with no checks or defaults.
 */
package com.belretro.android.model;

import com.belretro.api.model.Track;

import java.util.Date;
import java.util.List;

public class UserStats {
	
	/**
	 * Leaves every reference field null and the trial flag false until the setters are called.
	 */
	public UserStats() {
	}
	
	/**
	 * Subscription status of the user. 
	 */
	protected String subscriptionState;
    /**
     * Date fields may be null, and no getter substitutes a default.
     */
    protected Date subscriptionRenewDatetime;
    protected Date trialStartedAtDatetime;
    protected Date trialEndedAtDatetime;
    /**
     * Primitive, so it reads false rather than null when it has never been set.
     */
    protected boolean subscriptionTrialPeriod;
	
	/**
	 * Public display name of the user.
	 */
    protected String screenName;
        
    /**
     * List of the user's favorite tracks.
     */
    protected List<Track> favoriteTracks;
    
    /**
     * List of the user's banned tracks.
     */
    protected List<Track> bannedTracks;
	
	
    public String getSubscriptionState() {
		return subscriptionState;
	}

	public void setSubscriptionState(String subscriptionState) {
		this.subscriptionState = subscriptionState;
	}

	public Date getSubscriptionRenewDatetime() {
		return subscriptionRenewDatetime;
	}

	public void setSubscriptionRenewDatetime(Date subscriptionRenewDatetime) {
		this.subscriptionRenewDatetime = subscriptionRenewDatetime;
	}

	public Date getTrialStartedAtDatetime() {
		return trialStartedAtDatetime;
	}

	public void setTrialStartedAtDatetime(Date trialStartedAtDatetime) {
		this.trialStartedAtDatetime = trialStartedAtDatetime;
	}

	public Date getTrialEndedAtDatetime() {
		return trialEndedAtDatetime;
	}

	public void setTrialEndedAtDatetime(Date trialEndedAtDatetime) {
		this.trialEndedAtDatetime = trialEndedAtDatetime;
	}

	public boolean isSubscriptionTrialPeriod() {
		return subscriptionTrialPeriod;
	}

	public void setSubscriptionTrialPeriod(boolean subscriptionTrialPeriod) {
		this.subscriptionTrialPeriod = subscriptionTrialPeriod;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes the caller makes to it show up here.
	 */
	public List<Track> getFavoriteTracks() {
		return favoriteTracks;
	}

	/**
	 * Keeps the caller's list by reference; null is accepted, and the getter then returns null.
	 */
	public void setFavoriteTracks(List<Track> favoriteTracks) {
		this.favoriteTracks = favoriteTracks;
	}

	public List<Track> getBannedTracks() {
		return bannedTracks;
	}

	/**
	 * Works like the favorites setter: the list is stored as given, not copied.
	 */
	public void setBannedTracks(List<Track> bannedTracks) {
		this.bannedTracks = bannedTracks;
	}

}
