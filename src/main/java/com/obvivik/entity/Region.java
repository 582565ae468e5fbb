package com.obvivik.entity;

/**
 * A row of the region table: a province, city or district under parentId.
 */
public class Region {
	private int id;
	private int parentId;
	private String name;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
