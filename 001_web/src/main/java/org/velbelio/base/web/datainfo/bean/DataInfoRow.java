/*
 * Holds one datainfo record and tracks whether it has changed since it was loaded or last written.
 * Each setter compares the new value with the current one and sets the dirty flag only on a real
 * change; DataInfoBean.updateRow reads needsUpdate and calls updated after it writes.
 */
package org.velbelio.base.web.datainfo.bean;

import java.io.Serializable;

import org.velbelio.base.web.datainfo.util.Utils;

public class DataInfoRow implements Serializable{
	private int id;
	private String name;
	private String title = "";
	private String path = "";
	private String label = "";
	private String xlabel = "";
	private String ylabel = "";
	private String descr = "";
	private String style = "";
	private String type = "";
	private boolean logYaxis = false;
	/**
	 * Dirty flag: set by any setter that changes a value, cleared by updated().
	 */
	private boolean needsUpdate = false;
	private String metadataStr = "";


	public DataInfoRow(
		int id, 
		String name, 
		String title, 
		String path, 
		boolean logYaxis,
		String label,
		String xlabel,
		String ylabel,
		String style,
		String descr,
		String type,
		String metadataStr){
		this.name = name;
		this.id = id;
		// A null text argument leaves the field at its "" default, so the getters return "" rather
		// than null for these columns. type is copied as given and can be null.
		if(title != null){this.title = title;}
		if(path != null){this.path = path;}
		this.logYaxis = logYaxis;
		if(label != null){this.label = label;}
		if(xlabel != null){this.xlabel = xlabel;}
		if(ylabel != null){this.ylabel = ylabel;}
		if(style != null){this.style = style;}
		if(descr != null){this.descr = descr;}
		if(metadataStr != null){this.metadataStr = metadataStr;}
		this.type = type;
	}
	
	public int getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}
	
	public String getTitle(){
		return title;
	}
	
	public void setTitle(String title){
		// The argument must not be null, since equals is called on it; setting the same value
		// again leaves the row clean.
		if(!title.equals(this.title)){
			this.title = title;
			needsUpdate = true;
		}
	}
	
	public String getPath(){
		return path;
	}
	
	public void setPath(String path){
		if(!path.equals(this.path)){
			this.path = path;
			needsUpdate = true;
		}	
	}
	
	public String getLabel(){
		return label;
	}
	
	public void setLabel(String label){
		if(!label.equals(this.label)){
			this.label = label;
			needsUpdate = true;
		}	
	}
	
	public String getXaxisLabel(){
		return xlabel;
	}
	
	public void setXaxisLabel(String xlabel){
		if(!xlabel.equals(this.xlabel)){
			this.xlabel = xlabel;
			needsUpdate = true;
		}	
	}
	
	public String getYaxisLabel(){
		return ylabel;
	}
	
	public void setYaxisLabel(String ylabel){
		if(!ylabel.equals(this.ylabel)){
			this.ylabel = ylabel;
			needsUpdate = true;
		}	
	}
	
	public boolean getLogYaxis(){
		return logYaxis;
	}
	
	public void setLogYaxis(boolean logYaxis){
		if(logYaxis != this.logYaxis){
			this.logYaxis = logYaxis;
			needsUpdate = true;
		}	
	}
	
	public String getStyle(){
		return style;
	}
	
	public void setStyle(String style){
		if(!style.equals(this.style)){
			this.style = style;
			needsUpdate = true;
		}	
	}
	
	public String getDescription(){
		return descr;
	}
	
	public void setDescription(String descr){
		if(!descr.equals(this.descr)){
			this.descr = descr;
			needsUpdate = true;
		}	
	}
	
	public String getType(){
		return type;
	}
	
	public void setType(String type){
		if(!type.equals(this.type)){
			this.type = type;
			needsUpdate = true;
		}	
	}
	
	public String getMetadataStr(){
		return metadataStr;
	}
	
	public void setMetadataStr(String metadataStr){
		if(!metadataStr.equals(this.metadataStr)){
			this.metadataStr = metadataStr;
			needsUpdate = true;
		}	
	}
	
	/**
	 * Parses the whole metadata string through Utils.parseString on every call and looks up one
	 * key; nothing is cached.
	 */
	public String getMetadata(String name){
		return Utils.parseString(getMetadataStr()).get(name);
	 }
	
	boolean needsUpdate(){
		return needsUpdate;
	}
	
	/**
	 * Called by DataInfoBean after a successful database update.
	 */
	void updated(){
		needsUpdate = false;
	}
	
}
