package com.obvivik.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A goods category; imageName is its picture's asset path, and miniSort holds its subcategories.
 */
public class Sort {
	private String id;
	private String name;
	private String imageName;
	public List<Sort> miniSort = new ArrayList<Sort>();

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
}
