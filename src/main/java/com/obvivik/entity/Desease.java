package com.obvivik.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A disease group of illness.json with the names of its diseases.
 */
public class Desease {
	private String name;
	private List<String> minisort = new ArrayList<String>();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<String> getMinisort() {
		return minisort;
	}
	/**
	 * Appends one disease name.
	 */
	public void addMinisort(String name) {
		minisort.add(name);
	}
}
