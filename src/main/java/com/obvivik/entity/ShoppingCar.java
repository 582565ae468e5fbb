package com.obvivik.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The one shopping cart of the app. A line is a goods with its attribute (a lens degree) and
 * its pieces.
 */
public class ShoppingCar {
	private static ShoppingCar instance = null;
	private List<Goods> goodslist = new ArrayList<Goods>();

	private ShoppingCar() {
	}

	public static synchronized ShoppingCar getInstance() {
		if (instance == null) {
			instance = new ShoppingCar();
		}
		return instance;
	}

	public List<Goods> getGoodslist() {
		return goodslist;
	}

	/**
	 * Adds pieces to the line of the same goods and attribute, or makes goods a new line.
	 */
	public void addGoodsToList(Goods goods, int pieces) {
		int i = indexOf(goods);
		if (i != -1) {
			goodslist.get(i).setPieces(goodslist.get(i).getPieces() + pieces);
		} else {
			goods.setPieces(pieces);
			goodslist.add(goods);
		}
	}

	/**
	 * Takes one piece off the goods' line; a line left with none is removed.
	 */
	public void minusGoodsFromList(Goods goods) {
		int i = indexOf(goods);
		if (i != -1) {
			Goods line = goodslist.get(i);
			line.setPieces(line.getPieces() - 1);
			if (line.getPieces() <= 0) {
				goodslist.remove(i);
			}
		}
	}

	public void removeGood(int position) {
		goodslist.remove(position);
	}

	private int indexOf(Goods goods) {
		for (int i = 0; i < goodslist.size(); i++) {
			Goods line = goodslist.get(i);
			if (line.getId().equals(goods.getId()) && same(line.getGoods_attr(), goods.getGoods_attr())) {
				return i;
			}
		}
		return -1;
	}

	private static boolean same(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}
}
