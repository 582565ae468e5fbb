/*
 * Plain data holder for one medication reminder: its title and content, the period it runs from
 * beginTime to endTime, its times of day, the ringtone, a phone, and int values for status, shake
 * and send. No value is checked; setters store whatever they get.
 */
package com.obvivik.entity;

/**
 * A medication reminder. The id stays -1 until it is saved, and music is "default" (the built-in
 * sound) until a ringtone is picked. time holds the times of day joined by ",".
 */
public class Alarm {
	private int id = -1;
	private int userId;
	private String title;
	/**
	 * beginTime and endTime are plain strings, so their format is whatever the caller stores.
	 */
	private String beginTime;
	private String endTime;
	/**
	 * Split on "," to get the single times; three times of day give three entries separated by two
	 * commas.
	 */
	private String time;
	private String content;
	private String music = "default";
	/**
	 * status, shake and send default to 0 until set, and the class gives them no meaning beyond
	 * their values.
	 */
	private int status;
	/**
	 * A plain string; it is not checked here.
	 */
	private String phone;
	private int shake;
	private int send;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getMusic() {
		return music;
	}
	public void setMusic(String music) {
		this.music = music;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public int getShake() {
		return shake;
	}
	public void setShake(int shake) {
		this.shake = shake;
	}
	public int getSend() {
		return send;
	}
	public void setSend(int send) {
		this.send = send;
	}
}
