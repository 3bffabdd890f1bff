/*
 * Holds the data for one emoticon: its text forms, an SMS form, an image url, an id, a namespace,
 * a source, a rank and a set name, all as strings. An optional EmoticonSize carries its
 * dimensions. The size is reachable both through the public field and through its accessors.
 */
package com.zalrebex.gupshup.sync.gson;

import java.util.ArrayList;
import java.util.List;

public class Emoticon {
	/**
	 * Both text lists start empty rather than null, so callers can iterate them at once. A setter
	 * may still replace either one with null.
	 */
	List<String> textRep = new ArrayList<String>();
	List<String> textSeq = new ArrayList<String>();
	public EmoticonSize size;
	String smsRep;
	String url;
	String id;
	String namespace;
	String src;
	String rank;
	String set;

	public EmoticonSize getSize() {
		return size;
	}

	public void setSize(EmoticonSize size) {
		this.size = size;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public List<String> getTextRep() {
		return textRep;
	}

	public void setTextRep(List<String> textRep) {
		this.textRep = textRep;
	}

	public List<String> getTextSeq() {
		return textSeq;
	}

	public void setTextSeq(List<String> textSeq) {
		this.textSeq = textSeq;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getSmsRep() {
		return smsRep;
	}

	public void setSmsRep(String smsRep) {
		this.smsRep = smsRep;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getSet() {
		return set;
	}

	public void setSet(String set) {
		this.set = set;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Dimensions are kept as strings, not numbers. getHeight and setHeight use field h. getWidth
	 * and setWidth use field v, so the two accessors are not interchangeable.
	 */
	public static class EmoticonSize {
		String h;
		String v;

		public String getHeight() {
			return h;
		}

		public void setHeight(String height) {
			this.h = height;
		}

		public String getWidth() {
			return v;
		}

		public void setWidth(String width) {
			this.v = width;
		}
	}
}
