/*
 * Order data kept as a serializable bean, with helpers that turn shopping data into JSON text. The
 * setGoods overloads store goods as one JSON string in which each item's fields sit under that
 * item's id. makejson builds a larger request text from a cart or a single goods plus an Address,
 * adding consignee details and the shipping and payment codes. Those codes come from this object's
 * shipType and payType fields, so both must be set before makejson is called. The other fields are
 * plain getter and setter storage.
 */
package com.obvivik.entity;

import com.obvivik.util.Json;

import java.io.Serializable;

public class Order implements Serializable{
	
	/**
	 * Fixed so that serialized Order data stays readable across builds of this class.
	 */
	private static final long serialVersionUID = -5891532426867766746L;
	private	int AddressId;
	private int UserId;
	private int payStatus;
	private int shippingStatus;
	private String time;
	private String total;
	private String discount ;
	private int payType;
	private int shipType;
	private String shipfee;  
	/**
	 * JSON text built by one of the setGoods overloads, or any string passed in as-is.
	 */
	private String goods;
	private String goodsPrice;
	private int OrderId;
	private String OrderNo;
	private int pack ;
	private int status;
	private String goodsAttr ;
	public String getGoods() {
		return goods;
	}
	/**
	 * Walks every entry of list.getGoodslist() and stores one object per item under that item's
	 * id. If the list is empty the loop does not run and the outer holder gets no entries.
	 */
	public void setGoods(ShoppingCar list) {
		Json jsonarray =new Json();//以商品id命名
		for (int i = 0; i < list.getGoodslist().size(); i++) {
			Json jsonobj =new Json();
			jsonobj.add("goods_id",list.getGoodslist().get(i).getId());
			jsonobj.add("goods_name", list.getGoodslist().get(i).getName());
			jsonobj.add("goods_number", list.getGoodslist().get(i).getPieces());
			// Appending the price to an empty StringBuilder turns it into its plain string form
			// before it is stored.
			jsonobj.add("goods_price", new StringBuilder().append(list.getGoodslist().get(i).getShop_price()).toString());
			jsonobj.add("goods_attr",list.getGoodslist().get(i).getGoods_attr());
			jsonobj.add("goods_img",list.getGoodslist().get(i).getPic());
			jsonarray.add(list.getGoodslist().get(i).getId(),jsonobj);
		}
		goods=jsonarray.toString();
	}
	/**
	 * Same layout as the cart version, but the stored string holds exactly one entry, keyed by
	 * this goods' id.
	 */
	public void setGoods(Goods goodobj) {
		Json jsonarray =new Json();//以商品id命名
		Json jsonobj =new Json();
		jsonobj.add("goods_id",goodobj.getId());
		jsonobj.add("goods_name", goodobj.getName());
		jsonobj.add("goods_number", goodobj.getPieces());
		jsonobj.add("goods_price", new StringBuilder().append(goodobj.getShop_price()).toString());
		jsonobj.add("goods_img",goodobj.getPic());
		jsonobj.add("goods_attr",goodobj.getGoods_attr());
		jsonarray.add(goodobj.getId(),jsonobj);
		
		goods=jsonarray.toString();
	}
	/**
	 * Stores the text unchanged, so the caller must already supply the expected JSON layout.
	 */
	public void setGoods(String goods) {
		this.goods = goods;
	}
	public int getAddressId() {
		return AddressId;
	}
	public void setAddressId(int addressId) {
		AddressId = addressId;
	}
	public int getUserId() {
		return UserId;
	}
	public void setUserId(int userId) {
		UserId = userId;
	}
	public int getPayStatus() {
		return payStatus;
	}
	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}
	public int getShippingStatus() {
		return shippingStatus;
	}
	public void setShippingStatus(int shippingStatus) {
		this.shippingStatus = shippingStatus;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
	public String getDiscount() {
		return discount;
	}
	public void setDiscount(String discount) {
		this.discount = discount;
	}
	public String getShipfee() {
		return shipfee;
	}
	public void setShipfee(String shipfee) {
		this.shipfee = shipfee;
	}

	public String getGoodsPrice() {
		return goodsPrice;
	}
	public void setGoodsPrice(String goodsPrice) {
		this.goodsPrice = goodsPrice;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getOrderId() {
		return OrderId;
	}
	public void setOrderId(int orderId) {
		OrderId = orderId;
	}
	public String getOrderNo() {
		return OrderNo;
	}
	public void setOrderNo(String orderNo) {
		OrderNo = orderNo;
	}
	public int getShipType() {
		return shipType;
	}
	public void setShipType(int shipType) {
		this.shipType = shipType;
	}
	public int getPayType() {
		return payType;
	}
	public void setPayType(int payType) {
		this.payType = payType;
	}
	public int getPack() {
		return pack;
	}
	public void setPack(int pack) {
		this.pack = pack;
	}
	public String getGoodsAttr() {
		return goodsAttr;
	}
	public void setGoodsAttr(String goodsAttr) {
		this.goodsAttr = goodsAttr;
	}
	/**
	 * Builds the order request text from a cart and an address. user_id is read from the address,
	 * not from this object's UserId field. Each item carries more keys than setGoods writes,
	 * including sn, market price and attribute id, and sits under its own id in the goods object.
	 */
	public String makejson(ShoppingCar slist,Address address) {
		Json jsonobj=new Json();
		jsonobj.add("user_id",new StringBuilder().append(address.getUserId()).toString());
		Json jsonarray =new Json();//以商品id命名
		for (int i = 0; i < slist.getGoodslist().size(); i++) {
			Json jsonobj1 =new Json();
			jsonobj1.add("goods_id",slist.getGoodslist().get(i).getId());
			jsonobj1.add("goods_name", slist.getGoodslist().get(i).getName());
			jsonobj1.add("goods_sn", slist.getGoodslist().get(i).getSn());
			jsonobj1.add("goods_number", slist.getGoodslist().get(i).getPieces());
			jsonobj1.add("market_price", new StringBuilder().append(slist.getGoodslist().get(i).getMarket_price()).toString());
			jsonobj1.add("goods_price", new StringBuilder().append(slist.getGoodslist().get(i).getShop_price()).toString());
			jsonobj1.add("goods_attr", slist.getGoodslist().get(i).getGoods_attr());
			jsonobj1.add("goods_attr_id", slist.getGoodslist().get(i).getGoods_attr_id());
			// These flags are the same for every item: is_real and is_shipping are "1", while
			// extension_code, parent_id and is_gift are sent as empty strings.
			jsonobj1.add("is_real","1");
			jsonobj1.add("extension_code","");
			jsonobj1.add("parent_id","");
			jsonobj1.add("is_gift","");
			jsonobj1.add("is_shipping","1");
			jsonarray.add(slist.getGoodslist().get(i).getId(),jsonobj1);
		}
		jsonobj.add("goods", jsonarray);
		Json jsonobj2 = new Json();
		// Consignee block built wholly from the address. The numeric ids are turned into text, and
		// country is always "1".
		jsonobj2.add("address_id",new StringBuilder().append(address.getId()).toString());
		jsonobj2.add("address",address.getAddress());
		jsonobj2.add("consignee",address.getName());
		jsonobj2.add("tel",address.getPhone());
		jsonobj2.add("country","1");
		jsonobj2.add("province",new StringBuilder().append(address.getProvinceId()).toString());
		jsonobj2.add("city",new StringBuilder().append(address.getCityId()).toString());
		jsonobj2.add("district",new StringBuilder().append(address.getDistrictId()).toString());
		jsonobj.add("consignee", jsonobj2);
		// shipping and payment are read from the fields, so a default of 0 is sent if the setters
		// were never called.
		jsonobj.add("shipping",new StringBuilder().append(shipType).toString());
		jsonobj.add("payment",new StringBuilder().append(payType).toString());
		// pack is always sent as "0"; the pack field is not read here.
		jsonobj.add("pack","0");
		return jsonobj.toString();
	}
	/**
	 * Single-goods form of the cart version, giving the same layout with exactly one entry under
	 * goods.
	 */
	public String makejson(Goods goo,Address address) {
		Json jsonobj=new Json();
		jsonobj.add("user_id",new StringBuilder().append(address.getUserId()).toString());
		Json jsonarray =new Json();//以商品id命名
			Json jsonobj1 =new Json();
			jsonobj1.add("goods_id",goo.getId());
			jsonobj1.add("goods_name", goo.getName());
			jsonobj1.add("goods_sn", goo.getSn());
			jsonobj1.add("goods_number", goo.getPieces());
			jsonobj1.add("market_price", new StringBuilder().append(goo.getMarket_price()).toString());
			jsonobj1.add("goods_price", new StringBuilder().append(goo.getShop_price()).toString());
			jsonobj1.add("goods_attr", goo.getGoods_attr());
			jsonobj1.add("goods_attr_id", goo.getGoods_attr_id());
			jsonobj1.add("is_real","1");
			jsonobj1.add("extension_code","");
			jsonobj1.add("parent_id","");
			jsonobj1.add("is_gift","");
			jsonobj1.add("is_shipping","1");
			jsonarray.add(goo.getId(),jsonobj1);
		jsonobj.add("goods", jsonarray);
		Json jsonobj2 = new Json();
		jsonobj2.add("address_id",new StringBuilder().append(address.getId()).toString());
		jsonobj2.add("address",address.getAddress());
		jsonobj2.add("consignee",address.getName());
		jsonobj2.add("tel",address.getPhone());
		jsonobj2.add("country","1");
		jsonobj2.add("province",new StringBuilder().append(address.getProvinceId()).toString());
		jsonobj2.add("city",new StringBuilder().append(address.getCityId()).toString());
		jsonobj2.add("district",new StringBuilder().append(address.getDistrictId()).toString());
		jsonobj.add("consignee", jsonobj2);
		jsonobj.add("shipping",new StringBuilder().append(shipType).toString());
		jsonobj.add("payment",new StringBuilder().append(payType).toString());
		jsonobj.add("pack","0");
		return jsonobj.toString();
	}
}
