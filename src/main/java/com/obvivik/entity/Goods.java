/*
 * Serializable data holder for one goods record: identity (id, sn, names, factory), two prices,
 * picture paths, a promotion end time, the drug's label texts, comments, degrees, the chosen
 * attribute and a piece count. Every field is set through its setter with no checks.
 */
package com.obvivik.entity;

import java.io.Serializable;

/**
 * One goods of the shop as the lists, the detail, the cart and the orders use it. pic is the
 * thumbnail path and bigpic the detail picture, both relative to the site root; comment is the
 * JSON array text of its comments and glassesDegree the JSON text of its degree list, empty when
 * it has none.
 */
public class Goods implements Serializable {

	/**
	 * Fixed so that serialized Goods stay readable as long as the fields stay compatible; changing
	 * it makes earlier serialized instances fail to load.
	 */
	private static final long serialVersionUID = 4619835560417203217L;
	/**
	 * id and sn are strings, so compare them with equals, not ==.
	 */
	private String id;
	private String sn;
	private String name;
	private String nickname;
	private String factory;
	/**
	 * Prices are float, so summing several can pick up rounding error: 0.1f added ten times is not
	 * exactly 1.0f.
	 */
	private float shop_price;
	private float market_price;
	private String pic;
	private String bigpic;
	private String time;
	/**
	 * prescription through announcements hold the drug's label texts as plain strings.
	 */
	private String prescription;
	private String dose;
	private String approval;
	private String sort;
	private String component;
	private String indication;
	private String dosageusage;
	private String untowardeffect;
	private String contraindication;
	private String announcements;
	private String comment;
	private String glassesDegree;
	/**
	 * goods_attr and goods_attr_id hold the chosen attribute's text and id, both as strings.
	 */
	private String goods_attr;
	private String goods_attr_id;
	/**
	 * A count that stays 0 until setPieces is called.
	 */
	private int pieces;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getFactory() {
		return factory;
	}
	public void setFactory(String factory) {
		this.factory = factory;
	}
	public float getShop_price() {
		return shop_price;
	}
	public void setShop_price(float shop_price) {
		this.shop_price = shop_price;
	}
	public float getMarket_price() {
		return market_price;
	}
	public void setMarket_price(float market_price) {
		this.market_price = market_price;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getBigpic() {
		return bigpic;
	}
	public void setBigpic(String bigpic) {
		this.bigpic = bigpic;
	}
	/**
	 * The end of the goods' promotion, "yyyy-MM-dd HH:mm:ss".
	 */
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getPrescription() {
		return prescription;
	}
	public void setPrescription(String prescription) {
		this.prescription = prescription;
	}
	public String getDose() {
		return dose;
	}
	public void setDose(String dose) {
		this.dose = dose;
	}
	public String getApproval() {
		return approval;
	}
	public void setApproval(String approval) {
		this.approval = approval;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}
	public String getComponent() {
		return component;
	}
	public void setComponent(String component) {
		this.component = component;
	}
	public String getIndication() {
		return indication;
	}
	public void setIndication(String indication) {
		this.indication = indication;
	}
	public String getDosageusage() {
		return dosageusage;
	}
	public void setDosageusage(String dosageusage) {
		this.dosageusage = dosageusage;
	}
	public String getUntowardeffect() {
		return untowardeffect;
	}
	public void setUntowardeffect(String untowardeffect) {
		this.untowardeffect = untowardeffect;
	}
	public String getContraindication() {
		return contraindication;
	}
	public void setContraindication(String contraindication) {
		this.contraindication = contraindication;
	}
	public String getAnnouncements() {
		return announcements;
	}
	public void setAnnouncements(String announcements) {
		this.announcements = announcements;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	/**
	 * Empty, not null, when the goods has no degrees, so test its length before parsing.
	 */
	public String getGlassesDegree() {
		return glassesDegree;
	}
	public void setGlassesDegree(String glassesDegree) {
		this.glassesDegree = glassesDegree;
	}
	public String getGoods_attr() {
		return goods_attr;
	}
	public void setGoods_attr(String goods_attr) {
		this.goods_attr = goods_attr;
	}
	public String getGoods_attr_id() {
		return goods_attr_id;
	}
	public void setGoods_attr_id(String goods_attr_id) {
		this.goods_attr_id = goods_attr_id;
	}
	public int getPieces() {
		return pieces;
	}
	public void setPieces(int pieces) {
		this.pieces = pieces;
	}
}
