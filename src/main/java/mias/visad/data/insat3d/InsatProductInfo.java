/*
 * Abstract base that holds a product's satellite, sensor and product-type names. It declares what
 * subclasses must supply: channel names, band dimensions, and per-parameter lat/lon arrays
 * together with their grid width and height.
 */
package mias.visad.data.insat3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Group;

public abstract class InsatProductInfo {
	protected String SatID;
	protected String SensorName;
	protected String ProductType;
	
	public String getProductType() {
		return ProductType;
	}

	public String getSatID() {
		return SatID;
	}

	public String getSensorName() {
		return SensorName;
	}

	public abstract ArrayList<String> getChannelNames();

	public abstract ArrayList<List<Dimension>> getBandDims();

	public abstract float[][] getLatLonArrays(String parameterName, String level) throws IOException, InvalidRangeException;
	
	public abstract int getLonDiskWidth(String parameterName, String level);
	public abstract int getLatDiskHeight(String parameterName, String level);

	/**
	 * Reads the three global attributes by case-insensitive name; the getters return null until
	 * this method has run.
	 */
	protected void initMetaInfo(Group rootGroup) {
		Attribute satid_attrib = rootGroup.findAttributeIgnoreCase("SATELLITE_NAME");
		SatID = satid_attrib.getStringValue();
		Attribute sensorname_attrib = rootGroup.findAttributeIgnoreCase("SENSOR_NAME");
		SensorName = sensorname_attrib.getStringValue();
		Attribute ProductType_attr = rootGroup.findAttributeIgnoreCase("PRODUCT_TYPE");
		ProductType = ProductType_attr.getStringValue();
		
	}
}//end of class
