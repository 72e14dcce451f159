/*
 * Extends the image product info with the file's pressure levels. After the parent reads the
 * parameter names, the plevels variable is read, and each value is wrapped as a VisAD Real in the
 * variable's own unit and handed out through getLevels.
 */
package mias.visad.data.insat3d;

import java.io.IOException;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.unidata.data.DataUtil;

import visad.Real;
import visad.RealType;
import visad.Unit;
import visad.VisADException;
import visad.data.units.ParseException;
import visad.data.units.Parser;

public class Insat3DL2BSNDInfo extends Insat3DL2BIMGInfo {
	//counter to ensure that there is not a clash in the generated
	//names of the level RealTypes.
	static int zaxis_real_count = 0;
	private Real[] pressure_levels_real;
	
	public Insat3DL2BSNDInfo(String FileName) throws IOException,
			ParseException, VisADException {
		super(FileName);
	}
	
	@Override
	protected void initParamNames(NetcdfFile ncFile) throws IOException,
			ParseException, VisADException {
		super.initParamNames(ncFile);
        Variable plevel = ncFile.findVariable("plevels");
        Unit level_unit = Parser.parse(plevel.findAttribute("units").getStringValue());
        float[] pressure_levels = (float[])plevel.read().get1DJavaArray(float.class);
        // The static counter is appended to the type name and bumped on each call, so each file
        // read gets a distinct RealType even though all of them share the variable's name.
        RealType pressure_type = DataUtil.makeRealType(
        		plevel.getFullName() + zaxis_real_count++, level_unit);
        pressure_levels_real = new Real[pressure_levels.length];
        for (int i = 0; i < pressure_levels.length; i++) {
        	pressure_levels_real[i] = new Real(
        			pressure_type,pressure_levels[i],level_unit);
        }
	}
	
/**
 * Returns the stored array itself as filled by initParamNames; every Real in it shares one
 * RealType and unit.
 */
public Real[] getLevels() {
	return pressure_levels_real;
}	
}//end of class
