/*
 * Holds one entry of the video list as plain strings filled in through its setters. isActive is
 * kept as text, so callers compare its value as a string.
 */
package com.sky.alivewallpapers.paid.log;

/**
 * One entry of the server's video list.
 */
public class VideoLog {

	private String videoName;
	private String videoLink;
	private String thumbLink;
	private String isActive;

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getVideoLink() {
		return videoLink;
	}

	public void setVideoLink(String videoLink) {
		this.videoLink = videoLink;
	}

	public void setThumbLink(String thumbLink) {
		this.thumbLink = thumbLink;
	}

	public String getIsActive() {
		return isActive;
	}

	public void setIsActive(String isActive) {
		this.isActive = isActive;
	}
}
