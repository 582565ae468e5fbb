package com.obvivik.entity;

/**
 * A symptom of symptom.json; first is the capital initial of its pinyin, which groups the list.
 */
public class Symptom {
	private int id;
	private String first;
	private String pingyin;
	private String name;

	public void setId(int id) {
		this.id = id;
	}
	public String getFirst() {
		return first;
	}
	public void setFirst(String first) {
		this.first = first;
	}
	public void setPingyin(String pingyin) {
		this.pingyin = pingyin;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
