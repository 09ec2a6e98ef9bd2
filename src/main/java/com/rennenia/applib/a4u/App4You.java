/*
 * Holds one recommended app's name, description, link and an icon given as a bitmap or a resource
 * id; the no-argument constructor marks a default entry.
 */
package com.rennenia.applib.a4u;

import android.graphics.Bitmap;

public class App4You {
	public String name;
	public String description;
	public String url;
	public Bitmap icon;
	public int resourceId;
    public boolean isDefault = false;

	public App4You(){
		isDefault = true;
	}
	
	public App4You(String name,String description,String url,Bitmap icon)
	{
		this.name = name;
		this.description = description;
		this.url = url;
		this.icon = icon;
        this.isDefault = false;
	}
	
	public App4You(String name,String description,String url,int resource_id)
	{
		this.name = name;
		this.description = description;
		this.url = url;
		this.resourceId = resource_id;
        this.isDefault = false;
	}
	
	//zwraca id aplikacji
	public String getAppId()
	{
		// Takes the text after "?id=" in url, so "x?id=com.foo" gives "com.foo"; with no such
		// marker past position 0, or a null url, name is returned.
		String app_id = "";
		try
		{
			int i_id = url.indexOf("?id=");
			if(i_id > 0)
			{
				app_id = url.substring(i_id+4);
			}
			else
			{
				app_id = name;	
			}
		}
		catch(Exception e)
		{
			app_id = name;
		} 
		return app_id;
	}

}
