/*
 * Plain data holder for a consignee address: the owning userId, the recipient's name and phone,
 * the address text, and the province, city and district, each as an id plus a display name. No
 * value is checked; setters store whatever they get.
 */
package com.obvivik.entity;

/**
 * A consignee address. The id stays -1 until the address is saved.
 */
public class Address {
	/**
	 * Set through setId once the address is saved, so -1 tells an unsaved address apart from a
	 * saved one.
	 */
	private int id = -1;
	private int userId;
	private String name;
	private String phone;
	private String address;
	/**
	 * Each region's id and name are set separately and nothing keeps them in step, so update both
	 * together.
	 */
	private int provinceId;
	private int cityId;
	private int districtId;
	/**
	 * Display names for the region ids above, stored so the address can be shown without looking
	 * the ids up.
	 */
	private String provinceName;
	private String cityName;
	private String districtName;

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
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getProvinceId() {
		return provinceId;
	}
	public void setProvinceId(int provinceId) {
		this.provinceId = provinceId;
	}
	public int getCityId() {
		return cityId;
	}
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}
	public int getDistrictId() {
		return districtId;
	}
	public void setDistrictId(int districtId) {
		this.districtId = districtId;
	}
	public String getProvinceName() {
		return provinceName;
	}
	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getDistrictName() {
		return districtName;
	}
	public void setDistrictName(String districtName) {
		this.districtName = districtName;
	}
}
