/*
 * Holds one shop's icon, name, description and location as public mutable fields. InfoReader
 * builds these from the shops array.
 */
package app.poi;

import app.common.GeoPoint;

public class Shop {
	
	public String icon;
	public String name;
	public String description;

	public GeoPoint location;


	public Shop(String icon, String name, String description, GeoPoint location) {
		super();
		this.icon = icon;
		this.name = name;
		this.description = description;
		this.location = location;
	}
}
