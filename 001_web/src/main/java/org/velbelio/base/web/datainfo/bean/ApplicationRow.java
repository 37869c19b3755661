/*
 * Holds one application's id, name, short name, url and page as passed to the constructor; id and
 * name are read back through getters, as DataInfoTest does for Beta and Gamma.
 */
package org.velbelio.base.web.datainfo.bean;

import java.io.Serializable;

/**
 * One row of table applications, as ApplicationsBean loads it.
 */
public class ApplicationRow implements Serializable {
	private int id;
	private String name;
	private String shortName;
	private String url;
	private String page;

	public ApplicationRow(int id, String name, String shortName, String url, String page) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.url = url;
		this.page = page;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
