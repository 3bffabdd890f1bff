package com.zalrebex.gupshup.sync.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * One emoticon set as the server sends it inside a namespace: its info and its emoticons. Field
 * names are the JSON keys and are read by reflection.
 */
public class EmotePackage {
	EmotePackageInfo info;
	List<Emoticon> emoticons = new ArrayList<Emoticon>();

	public EmotePackageInfo getInfo() {
		return info;
	}

	public List<Emoticon> getEmoticons() {
		return emoticons;
	}

	/**
	 * The set's description. "img" is the id of the emoticon shown as the set's icon, "url" the
	 * address of the set's banner image.
	 */
	public static class EmotePackageInfo {
		String id;
		String namespace;
		String name;
		String description;
		String price;
		String img;
		String url;

		public String getId() {
			return id;
		}

		public String getNamespace() {
			return namespace;
		}

		public void setNamespace(String namespace) {
			this.namespace = namespace;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getPrice() {
			return price;
		}

		public String getImg() {
			return img;
		}

		public String getImgUrl() {
			return url;
		}
	}
}
