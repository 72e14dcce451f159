package mias.visad.data.insat3d;

import java.io.IOException;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.geoloc.ProjectionRect;
import ucar.unidata.geoloc.projection.LambertConformal;
import ucar.unidata.geoloc.projection.Mercator;

import visad.VisADException;
import visad.data.units.ParseException;

/**
 * This is used for INSAT 3D L1C netcdf data file
 * 
 * 
 */
public class Insat3DL1CInfo extends Insat3DL1BIMGInfo{
	
	private ProjectionImpl proj;
	/**
	 * Constructs this object by opening the file
	 * 
	 * @param FileName String pathname of File
	 * @throws IOException if the file cannot be read or its projection is not supported
	 */
	public Insat3DL1CInfo(String FileName) throws IOException, ParseException,
	VisADException{
		this(FileName, null);
	}
	
	
	/**
	 * Constructs this object by opening the file
	 * 
	 * @param FileName String pathname of File
	 * @throws IOException if the file cannot be read or its projection is not supported
	 */
	public Insat3DL1CInfo(String FileName, String BandName) throws IOException, ParseException,
	VisADException{
		// BandName is not used; the projection comes only from the file.
		super(FileName);
		initProjection(FileName);
	}
	
	/**
	 * Initializes the data projection (Lambert Conformal Conic or Mercator)
	 * as well as sets the projection rectangle to be 
	 * the geographic bounding box.
	 * @param FileName String pathname of the netCDF file.
	 */
	private void initProjection(String FileName) throws IOException{
		// Opened here separately from the superclass. It is closed on the unsupported-projection
		// path and on normal completion.
		NetcdfFile ncFile = NetcdfFile.open(FileName);
		Variable proj_info = ncFile.findVariable("Projection_Information");
		String grid_mapping_name = proj_info.findAttributeIgnoreCase("grid_mapping_name").getStringValue();
		// Only lambert_conformal_conic and mercator, in any letter case, are accepted; any other
		// name throws IOException.
		if(grid_mapping_name.equalsIgnoreCase("lambert_conformal_conic")){
			double lon0 = Double.parseDouble(proj_info.findAttributeIgnoreCase("longitude_of_central_meridian").getValue(0).toString());
			double lat0 = Double.parseDouble(proj_info.findAttributeIgnoreCase("latitude_of_projection_origin").getValue(0).toString());
			double false_easting = Double.parseDouble(proj_info.findAttributeIgnoreCase("false_easting").getValue(0).toString());
			double false_northing = Double.parseDouble(proj_info.findAttributeIgnoreCase("false_northing").getValue(0).toString());
			Attribute std_par_attrib = proj_info.findAttribute("standard_parallel");
			double[] pars = new double[2];
			for (int i=0; i<2; i++)
				pars[i] = Double.parseDouble(std_par_attrib.getValue(i).toString());
			// Spherical LambertConformal and Mercator are used, so semi_major_axis and
			// semi_minor_axis are not read here, unlike the ellipsoidal projections in
			// Insat3DL1CAdapter.
			proj = new LambertConformal(lat0, lon0, pars[0], pars[1], false_easting, false_northing);
		}else if(grid_mapping_name.equalsIgnoreCase("mercator")){
			double lon0 = Double.parseDouble(proj_info.findAttribute("longitude_of_projection_origin").getValue(0).toString());
			double par = Double.parseDouble(proj_info.findAttribute("standard_parallel").getValue(0).toString());
			double false_easting = Double.parseDouble(proj_info.findAttribute("false_easting").getValue(0).toString());
			double false_northing = Double.parseDouble(proj_info.findAttribute("false_northing").getValue(0).toString());
			proj = new Mercator(lon0, par, false_easting, false_northing);
		}else{
			ncFile.close();
			throw new IOException("Projection Not supported: " + grid_mapping_name);
		}
		Attribute ul_lat_lon_attr = proj_info.findAttributeIgnoreCase("upper_left_lat_lon(degrees)");
		float ul_lat = Float.parseFloat(ul_lat_lon_attr.getValue(0).toString());
		float ul_lon = Float.parseFloat(ul_lat_lon_attr.getValue(1).toString());

		Attribute lr_lat_lon_attr = proj_info.findAttributeIgnoreCase("lower_right_lat_lon(degrees)");
		float lr_lat = Float.parseFloat(lr_lat_lon_attr.getValue(0).toString());
		float lr_lon = Float.parseFloat(lr_lat_lon_attr.getValue(1).toString());

		// The corner lat/lon are projected so the default map area spans the full sector.
		float[][] ul_xy = proj.latLonToProj(new float[][]{{ul_lat},{ul_lon}});
		float[][] lr_xy = proj.latLonToProj(new float[][]{{lr_lat},{lr_lon}});
		proj.setDefaultMapArea(new ProjectionRect(ul_xy[0][0], ul_xy[1][0],
				lr_xy[0][0], lr_xy[1][0]));
		ncFile.close();
	}


	/**
	 * Set by the constructor, which throws instead of leaving it unset for an unsupported
	 * projection.
	 */
	public ProjectionImpl getDataProjection() {
		return proj;
	}

	
}
